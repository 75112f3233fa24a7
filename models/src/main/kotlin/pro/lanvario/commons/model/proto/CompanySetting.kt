// The product's protobuf message pro.lanvario.commons.model.proto.CompanySetting (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class CompanySetting(
    val key: String = "",
    val value: String = ""
) : Message {
    companion object : Message.Companion<CompanySetting>
}
