// The product's protobuf message pro.lanvario.commons.model.proto.RoomParticipant (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Links a room sid and a user sid with a participation status. fromValue(0) resolves the default
 * status to UNSPECIFIED.
 */
data class RoomParticipant(
    val roomSid: String = "",
    val userSid: String = "",
    val externalSid: String = "",
    val status: Status = Status.fromValue(0)
) : Message {
    sealed class Status(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is Status && other.value == value
        override fun hashCode() = value.hashCode()
        /**
         * Known entries print their name, e.g. Status.LEFT(value=2). An UNRECOGNIZED entry has a
         * null name, so 7 prints as Status.UNRECOGNIZED(value=7).
         */
        override fun toString() = "Status.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : Status(0, "UNSPECIFIED")
        object ACTIVE : Status(1, "ACTIVE")
        object LEFT : Status(2, "LEFT")
        object NEVER_ARRIVED : Status(3, "NEVER_ARRIVED")
        class UNRECOGNIZED(value: Int) : Status(value)

        companion object : Message.Enum.Companion<Status> {
            /**
             * The list is built lazily on first use, so it is not assembled while the nested
             * objects are still being initialized with their parent class. fromValue and fromName
             * both search it in order.
             */
            val values: List<Status> by lazy { listOf(UNSPECIFIED, ACTIVE, LEFT, NEVER_ARRIVED) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Status with name: $name")
        }
    }

    companion object : Message.Companion<RoomParticipant>
}
