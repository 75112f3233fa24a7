// The product's protobuf enum pro.lanvario.commons.model.proto.DeliveryType (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Instances compare by their integer value alone, so UNRECOGNIZED(1) equals LINK and has the same
 * hash. Only unrecognized values have a null name.
 */
sealed class DeliveryType(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is DeliveryType && other.value == value
    override fun hashCode() = value.hashCode()
    /**
     * When the name is null the label falls back to UNRECOGNIZED, so UNRECOGNIZED(7) prints
     * DeliveryType.UNRECOGNIZED(value=7).
     */
    override fun toString() = "DeliveryType.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : DeliveryType(0, "UNSPECIFIED")
    object LINK : DeliveryType(1, "LINK")
    object SMS : DeliveryType(2, "SMS")
    class UNRECOGNIZED(value: Int) : DeliveryType(value)

    companion object : Message.Enum.Companion<DeliveryType> {
        /**
         * The list is built lazily on first access and holds only the three known objects.
         */
        val values: List<DeliveryType> by lazy { listOf(UNSPECIFIED, LINK, SMS) }
        /**
         * Lookup by number never throws: an unknown value such as 5 yields a new UNRECOGNIZED(5).
         * Lookup by name throws IllegalArgumentException for any other name, including
         * "UNRECOGNIZED".
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No DeliveryType with name: $name")
    }
}
