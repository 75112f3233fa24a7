/*
 * Adapts a Twilio remote audio track to the SDK's RemoteAudioTrack.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import com.twilio.video.RemoteAudioTrack

/**
 * Maps [playbackEnabled] onto the Twilio track's playback.
 */
internal class TwilioRemoteAudioTrackWrapper(private val track: RemoteAudioTrack) : pro.lanvario.sdk.internal.remotestreem.RemoteAudioTrack {
  /**
   * Holds no state; reads and writes go straight to the Twilio track.
   */
  override var playbackEnabled: Boolean
    get() = track.isPlaybackEnabled
    set(value) {
      track.enablePlayback(value)
    }
}
