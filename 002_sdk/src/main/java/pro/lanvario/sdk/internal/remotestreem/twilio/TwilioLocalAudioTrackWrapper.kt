package pro.lanvario.sdk.internal.remotestreem.twilio

import com.twilio.video.LocalAudioTrack

/**
 * Maps [active] onto the Twilio track's enabled state.
 */
internal class TwilioLocalAudioTrackWrapper(private val track: LocalAudioTrack) : pro.lanvario.sdk.internal.remotestreem.LocalAudioTrack {
  override var active: Boolean
    get() = track.isEnabled
    set(value) {
      track.enable(value)
    }
}
