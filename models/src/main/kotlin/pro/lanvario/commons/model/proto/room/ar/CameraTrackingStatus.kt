// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Camera tracking states are numbered 0 to 3. equals checks the type before the number, so a
 * CameraTrackingStatus never equals a TrackableStatus with the same number.
 */
sealed class CameraTrackingStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is CameraTrackingStatus && other.value == value
    override fun hashCode() = value.hashCode()
    /**
     * The name is null only for UNRECOGNIZED, so -1 prints as
     * CameraTrackingStatus.UNRECOGNIZED(value=-1).
     */
    override fun toString() = "CameraTrackingStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : CameraTrackingStatus(0, "UNSPECIFIED")
    object NORMAL : CameraTrackingStatus(1, "NORMAL")
    object PAUSED : CameraTrackingStatus(2, "PAUSED")
    object STOPPED : CameraTrackingStatus(3, "STOPPED")
    class UNRECOGNIZED(value: Int) : CameraTrackingStatus(value)

    companion object : Message.Enum.Companion<CameraTrackingStatus> {
        val values: List<CameraTrackingStatus> by lazy { listOf(UNSPECIFIED, NORMAL, PAUSED, STOPPED) }
        /**
         * Looks up by number: 3 gives STOPPED, and -1 gives UNRECOGNIZED(-1), since negative
         * numbers are kept as they are.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No CameraTrackingStatus with name: $name")
    }
}
