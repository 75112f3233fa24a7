/*
 * Describes a session's media and tool setup as a Parcelable value, so it can travel through
 * Android parcels and intents. Each config pairs one audio track and one video track, each
 * carrying a three-state status, with the set of enabled tools. Boolean-based constructors go
 * through fromBoolean, while the companion offers fixed presets for the customer, pro and shot
 * setups.
 */
package pro.lanvario.sdk.internal

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class SessionConfig(
    val label: String,
    val audioTrack: Track.Audio,
    val videoTrack: Track.Video,
    val tools: Set<Tool>
) : Parcelable {

    enum class Tool {
        ARROW, LASER, MEASURE, ANNOTATE
    }

    sealed class Track : Parcelable {

        enum class Status {
            DISABLED, PAUSED, ON;

            /**
             * Only ON gives true, so PAUSED and DISABLED both become false, and a round trip
             * through fromBoolean turns DISABLED into PAUSED.
             */
            fun toBoolean() = this == ON

            companion object {
                // A track that is switched off by the user counts as paused, not disabled
                fun fromBoolean(value: Boolean) = if (value) ON else PAUSED
            }
        }

        @Parcelize
        data class Audio(val status: Status) : Track() {
            /**
             * Passing false yields PAUSED, so this constructor can never produce a DISABLED track.
             */
            constructor(status: Boolean) : this(Status.fromBoolean(status))
        }

        @Parcelize
        data class Video(val status: Status, val source: Source) : Track() {

            constructor(status: Boolean, source: Source) : this(Status.fromBoolean(status), source)

            enum class Source {
                FRONT, BACK, FILE
            }
        }
    }

    @Suppress("MagicNumber")
    companion object {

        @JvmField
        val LOCAL_CUSTOMER = SessionConfig(
            label = "LOCAL_CUSTOMER",
            audioTrack = Track.Audio(status = Track.Status.ON),
            videoTrack = Track.Video(status = Track.Status.ON, source = Track.Video.Source.BACK),
            tools = emptySet()
        )

        @JvmField
        val ONSITE_CUSTOMER = SessionConfig(
            label = "ONSITE_CUSTOMER",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(status = Track.Status.ON, source = Track.Video.Source.BACK),
            tools = emptySet()
        )

        /**
         * The only preset whose video is DISABLED, yet a FRONT source is still given because Video
         * always needs one.
         */
        @JvmField
        val REMOTE_PRO = SessionConfig(
            label = "REMOTE_PRO",
            audioTrack = Track.Audio(status = Track.Status.ON),
            videoTrack = Track.Video(status = Track.Status.DISABLED, source = Track.Video.Source.FRONT),
            tools = setOf(Tool.ARROW, Tool.LASER, Tool.ANNOTATE)
        )

        @JvmField
        val ONSITE_PRO = SessionConfig(
            label = "ONSITE_PRO",
            audioTrack = Track.Audio(status = Track.Status.DISABLED),
            videoTrack = Track.Video(status = Track.Status.ON, source = Track.Video.Source.BACK),
            tools = setOf(Tool.ARROW, Tool.LASER, Tool.ANNOTATE)
        )

        /**
         * Tracks and tools match ONSITE_CUSTOMER, but data-class equality also compares label, so
         * the two configs are not equal.
         */
        @JvmField
        val LANVARIO_SHOT = SessionConfig(
                label = "LANVARIO_SHOT",
                audioTrack = Track.Audio(status = Track.Status.DISABLED),
                videoTrack = Track.Video(status = Track.Status.ON, source = Track.Video.Source.BACK),
                tools = emptySet()
        )
    }
}
