// Stand-in for the product's protobuf message ElementPresentation (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class ElementPresentation(
    val elementId: String = "",
    val presentationId: String = ""
) : Message {
    companion object : Message.Companion<ElementPresentation>
}
