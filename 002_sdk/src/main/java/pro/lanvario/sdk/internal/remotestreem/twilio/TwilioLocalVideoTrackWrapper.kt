package pro.lanvario.sdk.internal.remotestreem.twilio

import com.twilio.video.LocalVideoTrack

/**
 * Maps [active] onto the Twilio track's enabled state.
 */
internal class TwilioLocalVideoTrackWrapper(private val track: LocalVideoTrack) : pro.lanvario.sdk.internal.remotestreem.LocalVideoTrack {
  override var active: Boolean
    get() = track.isEnabled
    set(value) {
      track.enable(value)
    }
}
