// The product's protobuf message pro.lanvario.commons.model.proto.ListCompanyPublicSettingsResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class ListCompanyPublicSettingsResponse(
    val settings: List<CompanySetting> = emptyList()
) : Message {
    companion object : Message.Companion<ListCompanyPublicSettingsResponse>
}
