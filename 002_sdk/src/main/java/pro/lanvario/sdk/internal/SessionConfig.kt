/*
 * Describes a session's audio and video track states and the set of enabled tools, and implements
 * Parcelable so a config can travel through Android parcels. The companion object holds fixed
 * presets, and the role predicates classify a config by comparing its label with those presets.
 * Equality and hashing cover the label, tracks and tools, and toLoggingMap turns the same fields
 * into strings.
 */
package pro.lanvario.sdk.internal

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes every primary-constructor property, so debug is carried through a parcel even
 * though equality ignores it.
 */
@Parcelize
internal data class SessionConfig(
    val label: String,
    val audioTrack: Track.Audio,
    val videoTrack: Track.Video,
    val tools: Set<Tool>,
    val debug: Boolean = false,
) : Parcelable {

    /**
     * Every role check compares only the label, so a config with a known label but different
     * tracks or tools is still classed by that label. LANVARIO_SHOT matches none of these checks.
     */
    fun isRemoteSession(): Boolean =
        label == LOCAL_CUSTOMER.label || label == REMOTE_PRO.label ||
                label == LOCAL_CUSTOMER_VIDEO_ONLY.label

    /**
     * The video-only customer preset counts as remote but is excluded here, matching its DISABLED
     * audio, though the test itself reads only the label.
     */
    fun isRemoteSessionWithAudio(): Boolean =
        label == LOCAL_CUSTOMER.label || label == REMOTE_PRO.label

    /**
     * The two onsite labels match none of the remote checks, so isOnsite and isRemoteSession never
     * both hold.
     */
    fun isOnsite(): Boolean =
        label == ONSITE_PRO.label || label == ONSITE_CUSTOMER.label

    fun isPro(): Boolean =
        label == ONSITE_PRO.label || label == REMOTE_PRO.label

    /**
     * No label passes both isPro and isCustomer, and a config with an unknown label passes
     * neither.
     */
    fun isCustomer(): Boolean =
        label == ONSITE_CUSTOMER.label || label == LOCAL_CUSTOMER.label ||
                label == LOCAL_CUSTOMER_VIDEO_ONLY.label

    /**
     * debug is left out, and each track uses its data-class toString, for example
     * "Audio(status=ON)", while an empty tool set logs as "[]".
     */
    fun toLoggingMap(): Map<String, String> =
        mapOf(
            "label" to label,
            "audioTrack" to audioTrack.toString(),
            "videoTrack" to videoTrack.toString(),
            "tools" to tools.toString(),
        )

    // The debug flag is deliberately left out of equality and hashing.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SessionConfig

        if (label != other.label) return false
        if (audioTrack != other.audioTrack) return false
        if (videoTrack != other.videoTrack) return false
        // Tools compare as sets, so two configs listing the same tools in a different order are
        // equal.
        if (tools != other.tools) return false

        return true
    }

    /**
     * The hash uses the same four fields as equals, so two configs that differ only in debug hash
     * alike, as equal objects must.
     */
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + audioTrack.hashCode()
        result = 31 * result + videoTrack.hashCode()
        result = 31 * result + tools.hashCode()
        return result
    }

    sealed class Track : Parcelable {

        enum class Status {
            /**
             * DISABLED and PAUSED both give false from toBoolean, and fromBoolean(false) gives
             * PAUSED, so DISABLED does not survive a round trip through Boolean.
             */
            DISABLED, PAUSED, ON;

            fun toBoolean(): Boolean = this == ON

            companion object {
                fun fromBoolean(value: Boolean): Status = if (value) ON else PAUSED
            }
        }

        @Parcelize
        data class Audio(
            val status: Status,
        ) : Track() {

            /**
             * true maps to ON and false to PAUSED, so this constructor can never build a DISABLED
             * audio track.
             */
            constructor(
                status: Boolean,
            ) : this(
                status = Status.fromBoolean(status),
            )
        }

        @Parcelize
        data class Video(
            val status: Status,
            val source: Source,
        ) : Track() {

            /**
             * Same mapping as the audio constructor: a Boolean can produce only ON or PAUSED
             * video.
             */
            constructor(
                status: Boolean,
                source: Source,
            ) : this(
                status = Status.fromBoolean(status),
                source = source,
            )

            /**
             * FILE is not used by any preset here.
             */
            enum class Source {
                FRONT, BACK, FILE
            }
        }
    }

    enum class Tool {
        LASER,
        QUICKDRAW,
        ARROW,
        MEASURE,
        ANNOTATE,
        OBJECT3D,
    }

    companion object {

        @JvmField
        val LOCAL_CUSTOMER = SessionConfig(
            label = "LOCAL_CUSTOMER",
            audioTrack = Track.Audio(status = Track.Status.ON),
            videoTrack = Track.Video(
                status = Track.Status.ON,
                source = Track.Video.Source.BACK,
            ),
            tools = emptySet(),
        )

        @JvmField
        val LOCAL_CUSTOMER_VIDEO_ONLY = SessionConfig(
            label = "LOCAL_CUSTOMER_VIDEO_ONLY",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(
                status = Track.Status.ON,
                source = Track.Video.Source.BACK,
            ),
            tools = emptySet(),
        )

        /**
         * Same tracks and tools as the video-only customer preset; only the label tells them
         * apart, so they are unequal and classed differently.
         */
        @JvmField
        val ONSITE_CUSTOMER = SessionConfig(
            label = "ONSITE_CUSTOMER",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(
                status = Track.Status.ON,
                source = Track.Video.Source.BACK,
            ),
            tools = emptySet(),
        )

        /**
         * The only preset whose video is not ON and whose source is FRONT.
         */
        @JvmField
        val REMOTE_PRO = SessionConfig(
            label = "REMOTE_PRO",
            audioTrack = Track.Audio(status = Track.Status.ON),
            videoTrack = Track.Video(
                status = Track.Status.DISABLED,
                source = Track.Video.Source.FRONT,
            ),
            tools = setOf(
                Tool.ARROW,
                Tool.LASER,
                Tool.QUICKDRAW,
                Tool.MEASURE,
                Tool.ANNOTATE,
                Tool.OBJECT3D,
            ),
        )

        @JvmField
        val ONSITE_PRO = SessionConfig(
            label = "ONSITE_PRO",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(
                status = Track.Status.ON,
                source = Track.Video.Source.BACK,
            ),
            tools = setOf(
                Tool.ARROW,
                Tool.LASER,
                Tool.QUICKDRAW,
                Tool.MEASURE,
                Tool.ANNOTATE,
                Tool.OBJECT3D,
            ),
        )

        /**
         * Same tracks and tools as ONSITE_CUSTOMER, so equals separates them only by label.
         */
        @JvmField
        val LANVARIO_SHOT = SessionConfig(
            label = "LANVARIO_SHOT",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(
                status = Track.Status.ON,
                source = Track.Video.Source.BACK,
            ),
            tools = emptySet(),
        )
    }
}
