// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.ArSessionStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Only two session states are known, UNSPECIFIED (0) and RUNNING (1); every other number maps to
 * UNRECOGNIZED.
 */
sealed class ArSessionStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is ArSessionStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "ArSessionStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : ArSessionStatus(0, "UNSPECIFIED")
    object RUNNING : ArSessionStatus(1, "RUNNING")
    class UNRECOGNIZED(value: Int) : ArSessionStatus(value)

    companion object : Message.Enum.Companion<ArSessionStatus> {
        val values: List<ArSessionStatus> by lazy { listOf(UNSPECIFIED, RUNNING) }
        /**
         * fromValue(1) returns the RUNNING object itself, so identity checks work for known
         * numbers. fromValue(2) builds a new UNRECOGNIZED on each call, so only == compares those
         * reliably.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No ArSessionStatus with name: $name")
    }
}
