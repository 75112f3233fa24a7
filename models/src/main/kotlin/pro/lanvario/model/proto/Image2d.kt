// Stand-in for the product's protobuf message Image2d (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

class Image2d : Message {
    override fun equals(other: Any?) = other is Image2d
    override fun hashCode() = 0
    override fun toString() = "Image2d()"

    data class Item(
        val file: String = "",
        val widthInMeters: Float = 0f
    ) : Message {
        companion object : Message.Companion<Item>
    }

    companion object : Message.Companion<Image2d>
}
