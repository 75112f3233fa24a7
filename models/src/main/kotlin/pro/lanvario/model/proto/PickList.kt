// Stand-in for the product's protobuf message PickList (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Groups the pick list types. The Item holds a width in meters, and the Presentation holds the
 * ordered options and an optional theme override.
 */
class PickList : Message {
    /**
     * PickList has no fields, so any two instances are equal.
     */
    override fun equals(other: Any?) = other is PickList
    override fun hashCode() = 0
    override fun toString() = "PickList()"

    data class Item(
        val widthInMeters: Float = 0f
    ) : Message {
        companion object : Message.Companion<Item>
    }

    data class Presentation(
        val options: List<Option> = emptyList(),
        val themeOverride: PickListTheme? = null
    ) : Message {
        /**
         * Each option refers to its label by textId and can hide its info button; hideInfoButton
         * defaults to false.
         */
        data class Option(
            val textId: String = "",
            val hideInfoButton: Boolean = false
        ) : Message {
            companion object : Message.Companion<Option>
        }

        companion object : Message.Companion<Presentation>
    }

    companion object : Message.Companion<PickList>
}
