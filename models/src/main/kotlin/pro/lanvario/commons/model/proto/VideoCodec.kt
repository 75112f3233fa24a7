// The product's protobuf enum pro.lanvario.commons.model.proto.VideoCodec (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Codecs are numbered 0 to 3. The name passed to the constructor is what toString prints, and only
 * UNRECOGNIZED leaves it null.
 */
sealed class VideoCodec(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is VideoCodec && other.value == value
    override fun hashCode() = value.hashCode()
    /**
     * For a number with no entry, e.g. 7, this prints VideoCodec.UNRECOGNIZED(value=7).
     */
    override fun toString() = "VideoCodec.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : VideoCodec(0, "UNSPECIFIED")
    object VP8 : VideoCodec(1, "VP8")
    object VP9 : VideoCodec(2, "VP9")
    object H264 : VideoCodec(3, "H264")
    class UNRECOGNIZED(value: Int) : VideoCodec(value)

    companion object : Message.Enum.Companion<VideoCodec> {
        val values: List<VideoCodec> by lazy { listOf(UNSPECIFIED, VP8, VP9, H264) }
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Unlike fromValue, this does not wrap unknown input: a lower-case "vp8" throws
         * IllegalArgumentException.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No VideoCodec with name: $name")
    }
}
