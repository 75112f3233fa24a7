// Stand-in for the product's protobuf enum StreamingMessageProvider (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Names the channel that delivers streamed AR messages, with 0 as UNSPECIFIED and 1 as DATA_TRACK.
 * Any other number is kept in UNRECOGNIZED. The WallItem anchor, scanning and trackable status
 * messages use it as their provider field, defaulting to UNSPECIFIED.
 */
sealed class StreamingMessageProvider(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is StreamingMessageProvider && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "StreamingMessageProvider.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : StreamingMessageProvider(0, "UNSPECIFIED")
    object DATA_TRACK : StreamingMessageProvider(1, "DATA_TRACK")
    class UNRECOGNIZED(value: Int) : StreamingMessageProvider(value)

    companion object : Message.Enum.Companion<StreamingMessageProvider> {
        val values: List<StreamingMessageProvider> by lazy { listOf(UNSPECIFIED, DATA_TRACK) }
        /**
         * fromValue(1) gives DATA_TRACK, while fromValue(5) gives UNRECOGNIZED(5), which still
         * prints and compares by 5.
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No StreamingMessageProvider with name: $name")
    }
}
