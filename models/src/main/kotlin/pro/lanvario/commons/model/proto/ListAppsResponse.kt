// The product's protobuf message pro.lanvario.commons.model.proto.ListAppsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListAppsResponse : Message {
    override fun equals(other: Any?) = other is ListAppsResponse
    override fun hashCode() = 0
    override fun toString() = "ListAppsResponse()"

    companion object : Message.Companion<ListAppsResponse>
}
