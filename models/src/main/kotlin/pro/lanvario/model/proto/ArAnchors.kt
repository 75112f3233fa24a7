// Stand-in for the product's protobuf message ArAnchors (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.room.ar.Anchor

data class ArAnchors(
    val anchors: List<Anchor> = emptyList()
) : Message {
    companion object : Message.Companion<ArAnchors>
}
