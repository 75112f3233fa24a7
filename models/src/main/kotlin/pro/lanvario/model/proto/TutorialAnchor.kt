// Stand-in for the product's protobuf message TutorialAnchor (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition

data class TutorialAnchor(
    val anchorId: String = "",
    val trackable: TrackableDefinition? = null,
    val offset: Transform? = null,
    val anchorElements: List<ElementPresentation> = emptyList(),
    val instructions: Instructions? = null
) : Message {
    data class Instructions(
        val textId: String = "",
        val overlayImage: String = ""
    ) : Message {
        companion object : Message.Companion<Instructions>
    }

    companion object : Message.Companion<TutorialAnchor>
}
