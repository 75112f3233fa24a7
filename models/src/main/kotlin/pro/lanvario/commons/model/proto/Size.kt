// The product's protobuf message pro.lanvario.commons.model.proto.Size (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Size(
    val width: Float = 0f,
    val height: Float = 0f
) : Message {
    companion object : Message.Companion<Size>
}
