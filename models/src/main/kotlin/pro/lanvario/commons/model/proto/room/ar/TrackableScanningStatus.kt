// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Scanning states: 0 UNSPECIFIED, 1 SCANNING, 2 ERROR. Equality and hash depend on the number
 * alone, so a set never holds both ERROR and UNRECOGNIZED(2).
 */
sealed class TrackableScanningStatus(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is TrackableScanningStatus && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "TrackableScanningStatus.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : TrackableScanningStatus(0, "UNSPECIFIED")
    object SCANNING : TrackableScanningStatus(1, "SCANNING")
    object ERROR : TrackableScanningStatus(2, "ERROR")
    class UNRECOGNIZED(value: Int) : TrackableScanningStatus(value)

    companion object : Message.Enum.Companion<TrackableScanningStatus> {
        val values: List<TrackableScanningStatus> by lazy { listOf(UNSPECIFIED, SCANNING, ERROR) }
        /**
         * Unknown numbers are kept rather than rejected: fromValue(3) returns UNRECOGNIZED(3),
         * whose value is still 3.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Throws IllegalArgumentException for any name that is not one of the three entries.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No TrackableScanningStatus with name: $name")
    }
}
