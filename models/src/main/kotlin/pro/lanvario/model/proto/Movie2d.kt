// Stand-in for the product's protobuf message Movie2d (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

class Movie2d : Message {
    override fun equals(other: Any?) = other is Movie2d
    override fun hashCode() = 0
    override fun toString() = "Movie2d()"

    data class Item(
        val file: String = "",
        val widthInMeters: Float = 0f
    ) : Message {
        companion object : Message.Companion<Item>
    }

    companion object : Message.Companion<Movie2d>
}
