// The product's protobuf message pro.lanvario.commons.model.proto.ArElement (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ArElement : Message {
    override fun equals(other: Any?) = other is ArElement
    override fun hashCode() = 0
    override fun toString() = "ArElement()"

    companion object : Message.Companion<ArElement>
}
