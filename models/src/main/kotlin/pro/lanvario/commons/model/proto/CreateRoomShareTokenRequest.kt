// The product's protobuf message pro.lanvario.commons.model.proto.CreateRoomShareTokenRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message
import pbandk.wkt.Timestamp

data class CreateRoomShareTokenRequest(
    val expiresAt: Timestamp? = null
) : Message {
    companion object : Message.Companion<CreateRoomShareTokenRequest>
}
