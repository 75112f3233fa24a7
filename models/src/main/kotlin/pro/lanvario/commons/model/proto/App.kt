// The product's protobuf message pro.lanvario.commons.model.proto.App (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class App(
    val sid: String = "",
    val platform: AppPlatform = AppPlatform.fromValue(0),
    val platformAppId: String = ""
) : Message {
    companion object : Message.Companion<App>
}
