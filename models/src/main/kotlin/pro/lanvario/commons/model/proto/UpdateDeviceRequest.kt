// The product's protobuf message pro.lanvario.commons.model.proto.UpdateDeviceRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateDeviceRequest(
    val device: Device? = null
) : Message {
    companion object : Message.Companion<UpdateDeviceRequest>
}
