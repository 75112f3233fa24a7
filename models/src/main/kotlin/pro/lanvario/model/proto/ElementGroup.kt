// Stand-in for the product's protobuf message ElementGroup (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Transform

data class ElementGroup(
    val id: String = "",
    val anchorId: String = "",
    val elements: List<ElementPresentation> = emptyList(),
    val offset: Transform? = null,
    val focalPoint: Point? = null
) : Message {
    data class ElementPresentation(
        val element: Element? = null,
        val presentation: Presentation? = null
    ) : Message {
        companion object : Message.Companion<ElementPresentation>
    }

    companion object : Message.Companion<ElementGroup>
}
