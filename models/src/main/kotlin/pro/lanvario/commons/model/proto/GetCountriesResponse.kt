// The product's protobuf message pro.lanvario.commons.model.proto.GetCountriesResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class GetCountriesResponse(
    val countries: List<Country> = emptyList()
) : Message {
    companion object : Message.Companion<GetCountriesResponse>
}
