// The product's protobuf message pro.lanvario.commons.model.proto.Transform (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class Transform(
    val position: List<Float> = emptyList(),
    val rotation: List<Float> = emptyList(),
    val scale: List<Float> = emptyList()
) : Message {
    companion object : Message.Companion<Transform> {
        val defaultInstance: Transform by lazy { Transform() }
    }
}

fun Transform?.orDefault() = this ?: Transform.defaultInstance
