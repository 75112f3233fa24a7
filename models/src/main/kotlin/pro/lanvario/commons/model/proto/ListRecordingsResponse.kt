// The product's protobuf message pro.lanvario.commons.model.proto.ListRecordingsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListRecordingsResponse : Message {
    override fun equals(other: Any?) = other is ListRecordingsResponse
    override fun hashCode() = 0
    override fun toString() = "ListRecordingsResponse()"

    companion object : Message.Companion<ListRecordingsResponse>
}
