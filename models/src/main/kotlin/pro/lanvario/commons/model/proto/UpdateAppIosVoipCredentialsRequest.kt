// The product's protobuf message pro.lanvario.commons.model.proto.UpdateAppIosVoipCredentialsRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateAppIosVoipCredentialsRequest(
    val sslCertificate: String = "",
    val privateKey: String = ""
) : Message {
    companion object : Message.Companion<UpdateAppIosVoipCredentialsRequest>
}
