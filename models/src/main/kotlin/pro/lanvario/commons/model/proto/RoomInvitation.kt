// The product's protobuf message pro.lanvario.commons.model.proto.RoomInvitation (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * toUser defaults to an empty User() rather than null, so its non-null type means readers need no
 * null check. status defaults to UNSPECIFIED through fromValue(0).
 */
data class RoomInvitation(
    val sid: String = "",
    val roomSid: String = "",
    val fromUserSid: String = "",
    val fromDeviceSid: String = "",
    val toUserSid: String = "",
    val toUser: User = User(),
    val status: Status = Status.fromValue(0)
) : Message {
    /**
     * Statuses run 0 to 5, from UNSPECIFIED to TIMED_OUT. equals and hashCode use only that
     * number, so a known status and an UNRECOGNIZED with the same number, e.g. ACCEPTED and
     * UNRECOGNIZED(2), act as the same map key.
     */
    sealed class Status(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is Status && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Status.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : Status(0, "UNSPECIFIED")
        object PENDING : Status(1, "PENDING")
        object ACCEPTED : Status(2, "ACCEPTED")
        object REJECTED : Status(3, "REJECTED")
        object CANCELED : Status(4, "CANCELED")
        object TIMED_OUT : Status(5, "TIMED_OUT")
        class UNRECOGNIZED(value: Int) : Status(value)

        companion object : Message.Enum.Companion<Status> {
            val values: List<Status> by lazy { listOf(UNSPECIFIED, PENDING, ACCEPTED, REJECTED, CANCELED, TIMED_OUT) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            /**
             * Matching is on the exact upper-case name, so "pending" throws
             * IllegalArgumentException. "UNRECOGNIZED" also throws, because it has no entry in
             * values.
             */
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Status with name: $name")
        }
    }

    companion object : Message.Companion<RoomInvitation>
}
