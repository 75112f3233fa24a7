package pro.lanvario.sdk.internal.remotestreem.twilio

import com.twilio.video.RemoteDataTrack
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer

/**
 * Listens to the Twilio track from construction on; binary messages go to [messages], which
 * reaches only current subscribers. Text messages are not used by the SDK and are dropped.
 */
internal class TwilioRemoteDataTrackWrapper(track: RemoteDataTrack) : pro.lanvario.sdk.internal.remotestreem.RemoteDataTrack {
  private val _messages = PublishSubject.create<ByteBuffer>()
  override val messages: Observable<ByteBuffer>
    get() = _messages

  init {
    track.setListener(object : RemoteDataTrack.Listener {
      override fun onMessage(remoteDataTrack: RemoteDataTrack, messageBuffer: ByteBuffer) {
        _messages.onNext(messageBuffer)
      }

      override fun onMessage(remoteDataTrack: RemoteDataTrack, message: String) {
      }
    })
  }
}
