// The product's protobuf message pro.lanvario.commons.model.proto.ListRecentlyIdentifiedUsersResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListRecentlyIdentifiedUsersResponse : Message {
    override fun equals(other: Any?) = other is ListRecentlyIdentifiedUsersResponse
    override fun hashCode() = 0
    override fun toString() = "ListRecentlyIdentifiedUsersResponse()"

    companion object : Message.Companion<ListRecentlyIdentifiedUsersResponse>
}
