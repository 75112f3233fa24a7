// The product's protobuf message pro.lanvario.commons.model.proto.SendInvitationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class SendInvitationRequest(
    val fromUserSid: String = "",
    val toUserName: String = "",
    val phone: String = "",
    val referenceId: String = "",
    val companyCode: String = "",
    val deliveryType: DeliveryType = DeliveryType.fromValue(0)
) : Message {
    companion object : Message.Companion<SendInvitationRequest>
}
