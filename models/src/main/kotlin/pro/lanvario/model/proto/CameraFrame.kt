// Stand-in for the product's protobuf message CameraFrame (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size

/**
 * Describes one camera frame: its sequence number, optional intrinsics, dimensions and pose, and
 * which side of the image is up. The nested FrameSide enum keys equality on its integer. An unset
 * side reads as UNSPECIFIED.
 */
data class CameraFrame(
    val frameNumber: Int = 0,
    val cameraIntrinsics: CameraIntrinsics? = null,
    val cameraDimensions: Size? = null,
    val imageUpSide: FrameSide = FrameSide.fromValue(0),
    val cameraPose: Pose? = null
) : Message {
    sealed class FrameSide(override val value: Int, override val name: String? = null) : Message.Enum {
        /**
         * Equality by value only, so UNRECOGNIZED(1) equals TOP.
         */
        override fun equals(other: Any?) = other is FrameSide && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "CameraFrame.FrameSide.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : FrameSide(0, "UNSPECIFIED")
        object TOP : FrameSide(1, "TOP")
        object RIGHT : FrameSide(2, "RIGHT")
        object BOTTOM : FrameSide(3, "BOTTOM")
        object LEFT : FrameSide(4, "LEFT")
        /**
         * Keeps side numbers outside 0 to 4; fromValue(7) gives UNRECOGNIZED(7), printed
         * "CameraFrame.FrameSide.UNRECOGNIZED(value=7)".
         */
        class UNRECOGNIZED(value: Int) : FrameSide(value)

        companion object : Message.Enum.Companion<FrameSide> {
            val values: List<FrameSide> by lazy { listOf(UNSPECIFIED, TOP, RIGHT, BOTTOM, LEFT) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            /**
             * Only the five listed names match; anything else throws IllegalArgumentException.
             */
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No FrameSide with name: $name")
        }
    }

    companion object : Message.Companion<CameraFrame>
}
