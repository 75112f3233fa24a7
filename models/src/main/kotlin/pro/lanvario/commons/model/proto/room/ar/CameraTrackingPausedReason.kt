// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Reasons are numbered 0 to 7. Unlike the status enums here, the entry for 0 is UNKNOWN, not
 * UNSPECIFIED, so fromValue(0) gives UNKNOWN and fromName("UNSPECIFIED") throws
 * IllegalArgumentException.
 */
sealed class CameraTrackingPausedReason(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is CameraTrackingPausedReason && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "CameraTrackingPausedReason.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNKNOWN : CameraTrackingPausedReason(0, "UNKNOWN")
    object INITIALIZING : CameraTrackingPausedReason(1, "INITIALIZING")
    object INSUFFICIENT_LIGHT : CameraTrackingPausedReason(2, "INSUFFICIENT_LIGHT")
    object INSUFFICIENT_FEATURES : CameraTrackingPausedReason(3, "INSUFFICIENT_FEATURES")
    object EXCESSIVE_MOTION : CameraTrackingPausedReason(4, "EXCESSIVE_MOTION")
    object BAD_STATE : CameraTrackingPausedReason(5, "BAD_STATE")
    object CAMERA_UNAVAILABLE : CameraTrackingPausedReason(6, "CAMERA_UNAVAILABLE")
    object RELOCALIZING : CameraTrackingPausedReason(7, "RELOCALIZING")
    class UNRECOGNIZED(value: Int) : CameraTrackingPausedReason(value)

    companion object : Message.Enum.Companion<CameraTrackingPausedReason> {
        /**
         * Lists all eight named entries. A reason added to the sealed class must also be added
         * here, or fromValue will return UNRECOGNIZED for its number and fromName will throw for
         * its name.
         */
        val values: List<CameraTrackingPausedReason> by lazy { listOf(UNKNOWN, INITIALIZING, INSUFFICIENT_LIGHT, INSUFFICIENT_FEATURES, EXCESSIVE_MOTION, BAD_STATE, CAMERA_UNAVAILABLE, RELOCALIZING) }
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Names are matched exactly: "EXCESSIVE_MOTION" gives that object, while
         * "Excessive_Motion" throws IllegalArgumentException.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No CameraTrackingPausedReason with name: $name")
    }
}
