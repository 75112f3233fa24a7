// The product's protobuf message pro.lanvario.commons.model.proto.UpdateDeviceResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateDeviceResponse(
    val device: Device? = null
) : Message {
    companion object : Message.Companion<UpdateDeviceResponse>
}
