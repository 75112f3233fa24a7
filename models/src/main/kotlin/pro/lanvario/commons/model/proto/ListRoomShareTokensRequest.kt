// The product's protobuf message pro.lanvario.commons.model.proto.ListRoomShareTokensRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * The message has no fields, so equals holds for any two instances and hashCode is always 0.
 */
class ListRoomShareTokensRequest : Message {
    override fun equals(other: Any?) = other is ListRoomShareTokensRequest
    override fun hashCode() = 0
    override fun toString() = "ListRoomShareTokensRequest()"

    /**
     * Like a top-level enum, Expires compares by integer value only, and a null name marks an
     * unrecognized value.
     */
    sealed class Expires(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is Expires && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Expires.${name ?: "UNRECOGNIZED"}(value=$value)"

        /**
         * UNSPECIFIED, with value 0, is the only known constant. fromValue(3) therefore returns
         * UNRECOGNIZED(3), which prints Expires.UNRECOGNIZED(value=3).
         */
        object UNSPECIFIED : Expires(0, "UNSPECIFIED")
        class UNRECOGNIZED(value: Int) : Expires(value)

        companion object : Message.Enum.Companion<Expires> {
            val values: List<Expires> by lazy { listOf(UNSPECIFIED) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            /**
             * Only "UNSPECIFIED" resolves; every other name throws IllegalArgumentException.
             */
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Expires with name: $name")
        }
    }

    companion object : Message.Companion<ListRoomShareTokensRequest>
}
