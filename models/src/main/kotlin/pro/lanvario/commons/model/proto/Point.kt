// The product's protobuf message pro.lanvario.commons.model.proto.Point (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Point(
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f
) : Message {
    companion object : Message.Companion<Point>
}
