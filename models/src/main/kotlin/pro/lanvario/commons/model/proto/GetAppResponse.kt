// The product's protobuf message pro.lanvario.commons.model.proto.GetAppResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetAppResponse(
    val app: App? = null
) : Message {
    companion object : Message.Companion<GetAppResponse>
}
