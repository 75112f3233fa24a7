// The product's protobuf message pro.lanvario.commons.model.proto.ListUserInvitationsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListUserInvitationsResponse : Message {
    override fun equals(other: Any?) = other is ListUserInvitationsResponse
    override fun hashCode() = 0
    override fun toString() = "ListUserInvitationsResponse()"

    companion object : Message.Companion<ListUserInvitationsResponse>
}
