// The product's protobuf message pro.lanvario.commons.model.proto.ListStreemshotsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListStreemshotsResponse : Message {
    override fun equals(other: Any?) = other is ListStreemshotsResponse
    override fun hashCode() = 0
    override fun toString() = "ListStreemshotsResponse()"

    companion object : Message.Companion<ListStreemshotsResponse>
}
