// The product's protobuf message pro.lanvario.commons.model.proto.Country (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Country(
    val callingCode: String = "",
    val isoCode: String = "",
    val countryName: String = ""
) : Message {
    companion object : Message.Companion<Country>
}
