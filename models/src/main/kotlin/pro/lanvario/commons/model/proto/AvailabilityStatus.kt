// The product's protobuf enum pro.lanvario.commons.model.proto.AvailabilityStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Only UNSPECIFIED (0) is named, so every other number decodes to UNRECOGNIZED. Because equality
 * goes by value, two such instances with the same number are equal.
 */
sealed class AvailabilityStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is AvailabilityStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "AvailabilityStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : AvailabilityStatus(0, "UNSPECIFIED")
    class UNRECOGNIZED(value: Int) : AvailabilityStatus(value)

    companion object : Message.Enum.Companion<AvailabilityStatus> {
        val values: List<AvailabilityStatus> by lazy { listOf(UNSPECIFIED) }
        /**
         * fromValue(2) gives UNRECOGNIZED(2). Its name is null, so toString prints
         * AvailabilityStatus.UNRECOGNIZED(value=2).
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Only the name UNSPECIFIED is accepted; any other name throws.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No AvailabilityStatus with name: $name")
    }
}
