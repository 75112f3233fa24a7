// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Wraps the world mapping status integer, where only 0 has a known name. Every other value decodes
 * to UNRECOGNIZED while keeping its number, and equality and hashing use that number alone.
 */
sealed class WorldMappingStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is WorldMappingStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "WorldMappingStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNKNOWN : WorldMappingStatus(0, "UNKNOWN")
    class UNRECOGNIZED(value: Int) : WorldMappingStatus(value)

    companion object : Message.Enum.Companion<WorldMappingStatus> {
        val values: List<WorldMappingStatus> by lazy { listOf(UNKNOWN) }
        /**
         * fromValue(0) yields UNKNOWN, while fromValue(3) yields UNRECOGNIZED(3).
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Succeeds only for "UNKNOWN"; any other name throws IllegalArgumentException.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No WorldMappingStatus with name: $name")
    }
}
