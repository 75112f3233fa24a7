// The product's protobuf message pro.lanvario.commons.model.proto.UpdateUserAvailabilityRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateUserAvailabilityRequest(
    val availabilityStatus: AvailabilityStatus = AvailabilityStatus.fromValue(0)
) : Message {
    companion object : Message.Companion<UpdateUserAvailabilityRequest>
}
