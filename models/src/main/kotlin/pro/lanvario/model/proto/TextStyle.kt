// Stand-in for the product's protobuf message TextStyle (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class TextStyle(
    val font: String = "",
    val size: Float = 0f,
    val color: String = ""
) : Message {
    companion object : Message.Companion<TextStyle>
}
