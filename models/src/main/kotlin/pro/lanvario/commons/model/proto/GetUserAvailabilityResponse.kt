// The product's protobuf message pro.lanvario.commons.model.proto.GetUserAvailabilityResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class GetUserAvailabilityResponse : Message {
    override fun equals(other: Any?) = other is GetUserAvailabilityResponse
    override fun hashCode() = 0
    override fun toString() = "GetUserAvailabilityResponse()"

    companion object : Message.Companion<GetUserAvailabilityResponse>
}
