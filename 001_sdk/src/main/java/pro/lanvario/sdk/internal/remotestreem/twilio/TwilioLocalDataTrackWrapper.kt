/*
 * Adapts a Twilio LocalDataTrack to the SDK's LocalDataTrack interface, passing each buffer
 * straight through.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import java.nio.ByteBuffer
import com.twilio.video.LocalDataTrack

internal class TwilioLocalDataTrackWrapper(private val track: LocalDataTrack) : pro.lanvario.sdk.internal.remotestreem.LocalDataTrack {
  override fun send(message: ByteBuffer) {
    track.send(message)
  }
}
