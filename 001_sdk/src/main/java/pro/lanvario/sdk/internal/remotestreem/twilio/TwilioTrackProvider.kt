/*
 * Implements TrackProvider on top of a Twilio Room. Each publish call creates a local audio, video
 * or data track, attaches it to the room's local participant when a room is set, stores it in a
 * field and returns an SDK wrapper. The unpublish calls detach and clear those fields, and
 * disconnect runs all three before dropping the room. Remote tracks come in through the
 * subscription callbacks, which push them into BehaviorSubjects so that every subscriber also
 * receives the latest track when it subscribes.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import android.content.Context
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalDataTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Room
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import pro.lanvario.sdk.internal.remotestreem.RemoteAudioTrack
import pro.lanvario.sdk.internal.remotestreem.RemoteDataTrack
import pro.lanvario.sdk.internal.remotestreem.RemoteVideoTrack
import pro.lanvario.sdk.internal.remotestreem.TrackProvider
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer

internal class TwilioTrackProvider(private val context: Context) : TrackProvider {

  /**
   * Must be set before publishing for a track to reach the room. While it is null, the track is
   * still created and stored but never published.
   */
  var room: Room? = null
  var localAudioTrack: LocalAudioTrack? = null
    private set
  var localVideoTrack: LocalVideoTrack? = null
    private set
  var localDataTrack: LocalDataTrack? = null
    private set

  private val _remoteAudioTracks = BehaviorSubject.create<RemoteAudioTrack>()
  override val remoteAudioTracks: Observable<RemoteAudioTrack> = _remoteAudioTracks

  private val _remoteVideoTracks = BehaviorSubject.create<RemoteVideoTrack>()
  override val remoteVideoTracks: Observable<RemoteVideoTrack> = _remoteVideoTracks

  private val _remoteDataTracks = BehaviorSubject.create<RemoteDataTrack>()
  override val remoteDataTracks: Observable<RemoteDataTrack> = _remoteDataTracks

  override fun publishAudioTrack(): pro.lanvario.sdk.internal.remotestreem.LocalAudioTrack {
    // A null result from create becomes an IllegalStateException through error.
    val localAudioTrack = LocalAudioTrack.create(context, false)
      ?: error("Could not publish audio track")
    room?.localParticipant?.publishTrack(localAudioTrack)
    this.localAudioTrack = localAudioTrack
    return TwilioLocalAudioTrackWrapper(localAudioTrack)
  }

  override fun publishVideoTrack(videoCapturer: VideoCapturer): pro.lanvario.sdk.internal.remotestreem.LocalVideoTrack {
    // Only a TwilioVideoCapturerWrapper carries the Twilio capturer; any other VideoCapturer
    // throws IllegalArgumentException.
    require(videoCapturer is TwilioVideoCapturerWrapper)
    val localVideoTrack = LocalVideoTrack.create(context, false, videoCapturer.twilioVideoCapturer)
      ?: error("Could not publish video track")
    room?.localParticipant?.publishTrack(localVideoTrack)
    this.localVideoTrack = localVideoTrack
    return TwilioLocalVideoTrackWrapper(localVideoTrack)
  }

  override fun publishDataTrack(): pro.lanvario.sdk.internal.remotestreem.LocalDataTrack {
    val localDataTrack = LocalDataTrack.create(context)
      ?: error("Could not publish data track")
    room?.localParticipant?.publishTrack(localDataTrack)
    this.localDataTrack = localDataTrack
    return TwilioLocalDataTrackWrapper(localDataTrack)
  }

  override fun unpublishAudioTrack() {
    // The field is cleared even when no room is set, so a second unpublish does nothing.
    localAudioTrack?.let { room?.localParticipant?.unpublishTrack(it) }
    localAudioTrack = null
  }

  override fun unpublishVideoTrack() {
    localVideoTrack?.let { room?.localParticipant?.unpublishTrack(it) }
    localVideoTrack = null
  }

  override fun unpublishDataTrack() {
    localDataTrack?.let { room?.localParticipant?.unpublishTrack(it) }
    localDataTrack = null
  }

  override fun disconnect() {
    unpublishAudioTrack()
    unpublishVideoTrack()
    unpublishDataTrack()
    room = null
  }

  /**
   * Each emission reaches current subscribers and becomes the value replayed to new ones,
   * replacing the previous track.
   */
  fun onDataTrackSubscribed(remoteDataTrack: RemoteDataTrack) {
    _remoteDataTracks.onNext(remoteDataTrack)
  }

  fun onAudioTrackSubscribed(remoteAudioTrack: RemoteAudioTrack) {
    _remoteAudioTracks.onNext(remoteAudioTrack)
  }

  /**
   * The remote participant turned its track on or off: playback follows, and the track is handed
   * on again so that subscribers read the new state.
   */
  fun onRemoteAudioTrackEnabled(remoteAudioTrack: RemoteAudioTrack) {
    remoteAudioTrack.playbackEnabled = true
    _remoteAudioTracks.onNext(remoteAudioTrack)
  }

  fun onRemoteAudioTrackDisabled(remoteAudioTrack: RemoteAudioTrack) {
    remoteAudioTrack.playbackEnabled = false
    _remoteAudioTracks.onNext(remoteAudioTrack)
  }

}
