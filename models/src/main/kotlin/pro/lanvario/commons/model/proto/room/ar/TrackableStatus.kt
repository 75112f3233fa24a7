// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.TrackableStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Trackable states 0 to 3 use the same numbers and names as CameraTrackingStatus, yet the two
 * types never compare equal, because equals checks the class first.
 */
sealed class TrackableStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is TrackableStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "TrackableStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : TrackableStatus(0, "UNSPECIFIED")
    object NORMAL : TrackableStatus(1, "NORMAL")
    object PAUSED : TrackableStatus(2, "PAUSED")
    object STOPPED : TrackableStatus(3, "STOPPED")
    class UNRECOGNIZED(value: Int) : TrackableStatus(value)

    companion object : Message.Enum.Companion<TrackableStatus> {
        /**
         * A lazily built list of the four named entries: fromValue(2) finds PAUSED, while any
         * number above 3 gives UNRECOGNIZED.
         */
        val values: List<TrackableStatus> by lazy { listOf(UNSPECIFIED, NORMAL, PAUSED, STOPPED) }
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * The exception message names the type and the missing name, e.g. "No TrackableStatus with
         * name: LOST".
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No TrackableStatus with name: $name")
    }
}
