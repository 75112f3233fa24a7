// Stand-in for the product's protobuf message CameraIntrinsics (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class CameraIntrinsics(
    val focalLengthPxX: Float = 0f,
    val focalLengthPxY: Float = 0f,
    val skew: Float = 0f,
    val principalPointX: Float = 0f,
    val principalPointY: Float = 0f
) : Message {
    companion object : Message.Companion<CameraIntrinsics>
}
