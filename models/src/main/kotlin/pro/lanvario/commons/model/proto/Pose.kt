// The product's protobuf message pro.lanvario.commons.model.proto.Pose (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Pose(
    val position: List<Float> = emptyList(),
    val rotation: List<Float> = emptyList()
) : Message {
    companion object : Message.Companion<Pose>
}
