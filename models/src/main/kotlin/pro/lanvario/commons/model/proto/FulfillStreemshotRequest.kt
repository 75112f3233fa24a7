// The product's protobuf message pro.lanvario.commons.model.proto.FulfillStreemshotRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message
import pbandk.wkt.Timestamp

data class FulfillStreemshotRequest(
    val fulfilledAt: Timestamp? = null,
    val fulfilledByUserSid: String = "",
    val fulfilledByDeviceSid: String = "",
    val storageUrl: String = "",
    val pose: Pose? = null,
    val featurePoints: List<Point> = emptyList()
) : Message {
    companion object : Message.Companion<FulfillStreemshotRequest>
}
