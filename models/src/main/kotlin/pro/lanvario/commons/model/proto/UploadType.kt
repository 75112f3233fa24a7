// The product's protobuf enum pro.lanvario.commons.model.proto.UploadType (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Upload kinds keyed by number: 0 UNSPECIFIED, 1 STREEMSHOT, 2 RECORDING. Equality and hashing use
 * only the number, so UNRECOGNIZED(2) equals RECORDING.
 */
sealed class UploadType(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is UploadType && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "UploadType.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : UploadType(0, "UNSPECIFIED")
    object STREEMSHOT : UploadType(1, "STREEMSHOT")
    object RECORDING : UploadType(2, "RECORDING")
    class UNRECOGNIZED(value: Int) : UploadType(value)

    companion object : Message.Enum.Companion<UploadType> {
        val values: List<UploadType> by lazy { listOf(UNSPECIFIED, STREEMSHOT, RECORDING) }
        /**
         * Walks values in order and returns the first match, e.g. 1 gives STREEMSHOT. A number
         * with no match, such as 5, is wrapped in a new UNRECOGNIZED instead of throwing.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No UploadType with name: $name")
    }
}
