// The product's protobuf message pro.lanvario.commons.model.proto.GetCountriesResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetCountriesResponse : Message {
    override fun equals(other: Any?) = other is GetCountriesResponse
    override fun hashCode() = 0
    override fun toString() = "GetCountriesResponse()"

    companion object : Message.Companion<GetCountriesResponse>
}
