// Stand-in for the product's protobuf message Step (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Point

data class Step(
    val id: String = "",
    val titleId: String = "",
    val descriptionId: String = "",
    val statusTextId: String = "",
    val elements: List<ElementPresentation> = emptyList(),
    val transitions: List<Transition> = emptyList(),
    val focalPoint: Point? = null
) : Message {
    companion object : Message.Companion<Step>
}
