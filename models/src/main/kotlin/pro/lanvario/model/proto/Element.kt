// Stand-in for the product's protobuf message Element (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class Element(
    val id: String = "",
    val catalogId: String = ""
) : Message {
    companion object : Message.Companion<Element>
}
