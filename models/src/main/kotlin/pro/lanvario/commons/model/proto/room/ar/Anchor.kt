// The product's protobuf message pro.lanvario.commons.model.proto.room.ar.Anchor (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message
import pro.lanvario.commons.model.proto.Pose

data class Anchor(
    val id: String = "",
    val pose: Pose? = null
) : Message {
    companion object : Message.Companion<Anchor>
}
