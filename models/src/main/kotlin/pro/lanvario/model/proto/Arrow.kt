// Stand-in for the product's protobuf message Arrow (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

class Arrow : Message {
    override fun equals(other: Any?) = other is Arrow
    override fun hashCode() = 0
    override fun toString() = "Arrow()"

    class Item : Message {
        override fun equals(other: Any?) = other is Item
        override fun hashCode() = 0
        override fun toString() = "Arrow.Item()"

        companion object : Message.Companion<Item>
    }

    data class Presentation(
        val color: String = ""
    ) : Message {
        companion object : Message.Companion<Presentation>
    }

    companion object : Message.Companion<Arrow>
}
