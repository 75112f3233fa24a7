// The product's protobuf message pro.lanvario.commons.model.proto.CreateAppRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CreateAppRequest(
    val companySid: String = "",
    val platform: AppPlatform = AppPlatform.fromValue(0),
    val platformAppId: String = "",
    val allowMultiCompanyLogin: Boolean = false
) : Message {
    companion object : Message.Companion<CreateAppRequest>
}
