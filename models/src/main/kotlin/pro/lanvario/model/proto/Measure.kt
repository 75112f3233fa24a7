// Stand-in for the product's protobuf message Measure (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Point

/**
 * Groups the measure content types. Measure and Measure.Item have no fields, so any two instances
 * of the same class are equal and hash to 0. The Presentation holds the second vertex position and
 * the display units.
 */
class Measure : Message {
    override fun equals(other: Any?) = other is Measure
    override fun hashCode() = 0
    override fun toString() = "Measure()"

    /**
     * Fieldless, so equals is true for any other Item.
     */
    class Item : Message {
        override fun equals(other: Any?) = other is Item
        override fun hashCode() = 0
        override fun toString() = "Measure.Item()"

        companion object : Message.Companion<Item>
    }

    data class Presentation(
        val vertex2Position: Point? = null,
        val units: Units = Units.fromValue(0)
    ) : Message {
        /**
         * Numbers 1 to 3 map to millimeters, inches and feet; equality and hash use the number
         * only.
         */
        sealed class Units(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is Units && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "Measure.Presentation.Units.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNSPECIFIED : Units(0, "UNSPECIFIED")
            object MILLIMETERS : Units(1, "MILLIMETERS")
            object INCHES : Units(2, "INCHES")
            object FEET : Units(3, "FEET")
            /**
             * Keeps unknown unit numbers, so fromValue(4) returns UNRECOGNIZED(4), printed
             * "Measure.Presentation.Units.UNRECOGNIZED(value=4)".
             */
            class UNRECOGNIZED(value: Int) : Units(value)

            companion object : Message.Enum.Companion<Units> {
                val values: List<Units> by lazy { listOf(UNSPECIFIED, MILLIMETERS, INCHES, FEET) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                /**
                 * Throws for any name outside the four listed.
                 */
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Units with name: $name")
            }
        }

        companion object : Message.Companion<Presentation>
    }

    companion object : Message.Companion<Measure>
}
