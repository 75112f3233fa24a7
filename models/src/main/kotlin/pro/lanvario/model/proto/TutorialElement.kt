// Stand-in for the product's protobuf message TutorialElement (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class TutorialElement(
    val element: Element? = null,
    val presentations: List<Presentation> = emptyList()
) : Message {
    companion object : Message.Companion<TutorialElement>
}
