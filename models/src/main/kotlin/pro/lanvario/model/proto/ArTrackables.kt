// Stand-in for the product's protobuf message ArTrackables (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.room.ar.Trackable

data class ArTrackables(
    val trackables: List<Trackable> = emptyList()
) : Message {
    companion object : Message.Companion<ArTrackables>
}
