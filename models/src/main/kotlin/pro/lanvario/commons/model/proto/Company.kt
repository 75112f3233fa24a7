// The product's protobuf message pro.lanvario.commons.model.proto.Company (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Company(
    val sid: String = "",
    val code: String = "",
    val name: String = ""
) : Message {
    companion object : Message.Companion<Company>
}
