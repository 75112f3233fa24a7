// Stand-in for the product's protobuf enum ToolEventType (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Tells what a draw or laser update means: MOVE, HIDE, or UNSPECIFIED at 0, which is the default
 * used by DrawUpdate and LaserUpdate. Unknown numbers survive as UNRECOGNIZED and compare equal by
 * value.
 */
sealed class ToolEventType(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is ToolEventType && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "ToolEventType.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : ToolEventType(0, "UNSPECIFIED")
    object MOVE : ToolEventType(1, "MOVE")
    object HIDE : ToolEventType(2, "HIDE")
    class UNRECOGNIZED(value: Int) : ToolEventType(value)

    companion object : Message.Enum.Companion<ToolEventType> {
        val values: List<ToolEventType> by lazy { listOf(UNSPECIFIED, MOVE, HIDE) }
        /**
         * fromValue(3) returns UNRECOGNIZED(3) rather than failing.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No ToolEventType with name: $name")
    }
}
