// Stand-in for the product's protobuf message ViewStyle (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class ViewStyle(
    val padding: List<Int> = emptyList(),
    val borderRadius: List<Float> = emptyList(),
    val backgroundColor: String = ""
) : Message {
    companion object : Message.Companion<ViewStyle>
}
