// The product's protobuf message pro.lanvario.commons.model.proto.CreateStreemshotRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message
import pbandk.wkt.Timestamp

data class CreateStreemshotRequest(
    val requestedAt: Timestamp? = null,
    val requestedByUserSid: String = "",
    val requestedByDeviceSid: String = "",
    val requestedForUserSid: String = "",
    val requestedForDeviceSid: String = ""
) : Message {
    companion object : Message.Companion<CreateStreemshotRequest>
}
