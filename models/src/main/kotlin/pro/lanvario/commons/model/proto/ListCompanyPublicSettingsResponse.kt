// The product's protobuf message pro.lanvario.commons.model.proto.ListCompanyPublicSettingsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class ListCompanyPublicSettingsResponse : Message {
    override fun equals(other: Any?) = other is ListCompanyPublicSettingsResponse
    override fun hashCode() = 0
    override fun toString() = "ListCompanyPublicSettingsResponse()"

    companion object : Message.Companion<ListCompanyPublicSettingsResponse>
}
