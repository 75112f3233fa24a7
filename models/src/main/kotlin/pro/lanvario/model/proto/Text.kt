// Stand-in for the product's protobuf message Text (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

class Text : Message {
    override fun equals(other: Any?) = other is Text
    override fun hashCode() = 0
    override fun toString() = "Text()"

    data class Item(
        val widthInMeters: Float = 0f
    ) : Message {
        companion object : Message.Companion<Item>
    }

    data class Presentation(
        val titleId: String = "",
        val contentId: String = "",
        val themeOverride: TextTheme? = null
    ) : Message {
        companion object : Message.Companion<Presentation>
    }

    companion object : Message.Companion<Text>
}
