// Stand-in for the product's protobuf message LaserUpdate (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class LaserUpdate(
    val xPercent: Float = 0f,
    val yPercent: Float = 0f,
    val eventType: ToolEventType = ToolEventType.fromValue(0)
) : Message {
    companion object : Message.Companion<LaserUpdate>
}
