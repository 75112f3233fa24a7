// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Anchor tracking states are numbered 0 to 4, ending with ERROR. A number outside that range stays
 * distinguishable as UNRECOGNIZED, but equals any other AnchorTrackingStatus that has the same
 * number.
 */
sealed class AnchorTrackingStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is AnchorTrackingStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "AnchorTrackingStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : AnchorTrackingStatus(0, "UNSPECIFIED")
    object NORMAL : AnchorTrackingStatus(1, "NORMAL")
    object PAUSED : AnchorTrackingStatus(2, "PAUSED")
    object STOPPED : AnchorTrackingStatus(3, "STOPPED")
    object ERROR : AnchorTrackingStatus(4, "ERROR")
    class UNRECOGNIZED(value: Int) : AnchorTrackingStatus(value)

    companion object : Message.Enum.Companion<AnchorTrackingStatus> {
        /**
         * This order is the search order for fromValue and fromName. Every number and name is
         * distinct, so reordering changes no result, but an entry left out would make its number
         * come back UNRECOGNIZED.
         */
        val values: List<AnchorTrackingStatus> by lazy { listOf(UNSPECIFIED, NORMAL, PAUSED, STOPPED, ERROR) }
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No AnchorTrackingStatus with name: $name")
    }
}
