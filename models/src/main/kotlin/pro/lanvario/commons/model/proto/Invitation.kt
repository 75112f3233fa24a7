// The product's protobuf message pro.lanvario.commons.model.proto.Invitation (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message
import pbandk.wkt.Timestamp

data class Invitation(
    val invitationSid: String = "",
    val code: String = "",
    val companySid: String = "",
    val fromUserSid: String = "",
    val toUserName: String = "",
    val referenceId: String = "",
    val roomSid: String = "",
    val consumed: Boolean = false,
    val expiresAt: Timestamp? = null
) : Message {
    companion object : Message.Companion<Invitation>
}
