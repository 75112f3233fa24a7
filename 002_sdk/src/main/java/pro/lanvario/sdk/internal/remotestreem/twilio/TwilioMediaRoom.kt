/*
 * Connects to a Twilio Video room and exposes it through the SDK's MediaRoom interface, with room
 * state as an observable stream and tracks routed through a TwilioTrackProvider. connect() builds
 * the connect options, starts Video.connect with roomListener and hands the resulting Room to the
 * provider. The room callbacks push each room state change into a BehaviorSubject. On connect they
 * attach remoteParticipantListener to participants already present, forward their
 * already-subscribed audio and data tracks, and publish the provider's local tracks. Remote audio
 * subscribe, enable and disable events and data subscribe events are wrapped and passed to the
 * provider, while the remaining participant events are only logged. disconnect() shuts down the
 * provider before the room and clears the room reference.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import android.content.Context
import android.os.Build
import android.util.Log

import com.twilio.video.ConnectOptions
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.remotestreem.MediaRoom
import pro.lanvario.sdk.internal.remotestreem.TrackProvider

import tvi.webrtc.MediaCodecVideoEncoder

/**
 * twilioRoomSid is not looked up anywhere; it is sent as the room name in the connect options, and
 * twilioAccessToken goes into the ConnectOptions builder.
 */
internal class TwilioMediaRoom(
    private val context: Context,
    private val twilioRoomSid: String,
    private val twilioAccessToken: String
) : MediaRoom {

    /**
     * This one instance is shared three ways: it is exposed as trackProvider, it receives the Room
     * in connect(), and it is fed remote tracks by both listeners below, so all track events for
     * this room end up here.
     */
    private val twilioTrackProvider = TwilioTrackProvider(context)

    /**
     * A BehaviorSubject replays its latest value, so a subscriber that arrives late still sees the
     * current state at once; before connect() that value is DISCONNECTED.
     */
    private val _state = BehaviorSubject.createDefault(MediaRoom.State.DISCONNECTED)
    override val state: Observable<MediaRoom.State>
        get() = _state
    /**
     * Stays null until connect() runs and goes back to null in disconnect(); the listeners use the
     * Room passed to each callback rather than this field.
     */
    private var room: Room? = null

    /**
     * Each lifecycle callback maps room.state as reported by the SDK at that moment instead of
     * emitting a fixed value, so the state stream reflects whatever state the room is actually in.
     */
    private val roomListener: Room.Listener = object : Room.Listener {
        override fun onConnected(room: Room) {
            LanvarioLog.logInfo(TAG, "Successfully connected to media room")
            Log.d(TAG, "Connected to room ${room.name}")
            // Participants who join later are handled by onParticipantConnected; those already in
            // the room when this client connects are handled here. Each one gets the shared
            // participant listener, and any tracks that are already subscribed are forwarded right
            // away.
            room.remoteParticipants.also { participants ->
                if (participants.isNotEmpty()) {
                    for (participant in participants) {
                        participant.setListener(remoteParticipantListener)
                        handleAudioTracks(participant.remoteAudioTracks)
                        handleVideoTracks(participant.remoteVideoTracks)
                        handleDataTracks(participant.remoteDataTracks)
                    }
                }
            }

            // connect() already passed the local audio track in the connect options; video and
            // data reach the room only through these publishTrack calls. checkNotNull throws
            // IllegalStateException if the room has no local participant.
            twilioTrackProvider.localAudioTrack?.also {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

           twilioTrackProvider.localVideoTrack?.also {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

           twilioTrackProvider.localDataTrack?.also {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

            // Emitted after the participant setup and publish calls, so observers that react to
            // CONNECTED can rely on the remote-track forwarding above having already run.
            _state.onNext(room.state.toMediaRoomState())
        }

        // No retry is made here; the state observers are the only way callers learn that the
        // connection failed.
        override fun onConnectFailure(room: Room, e: TwilioException) {
            Log.d(TAG, "Failed to connect to room ${room.name}", e)
            _state.onNext(room.state.toMediaRoomState())
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            Log.d(TAG, "Reconnecting to room ${room.name}, cause:", twilioException)
            LanvarioLog.logInfo(TAG, "Reconnecting to room, code: ${twilioException.code}")
            LanvarioLog.logInfo(TAG, "Participant: ${room.localParticipant?.sid} is reconnecting to the room")
            _state.onNext(room.state.toMediaRoomState())
        }

        override fun onReconnected(room: Room) {
            Log.d(TAG, "Reconnected to room ${room.name}!")
            LanvarioLog.logInfo(TAG, "Successfully reconnected to room")
            _state.onNext(room.state.toMediaRoomState())
        }

        // e is nullable, so the log line shows a null code when the SDK reports a disconnect
        // without an exception. The state is emitted before that log line.
        override fun onDisconnected(room: Room, e: TwilioException?) {
            Log.d(TAG, "Disconnected from room ${room.name}", e)
            _state.onNext(room.state.toMediaRoomState())
            LanvarioLog.logInfo(TAG, "Disconnected from media room, code: ${e?.code}")
        }


        // Recording events are received but deliberately do nothing.
        override fun onRecordingStarted(room: Room) {
        }

        override fun onRecordingStopped(room: Room) {
        }

        // Only the listener is attached here, because the new participant's tracks reach this
        // client later through the subscribe callbacks in remoteParticipantListener.
        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            Log.d(TAG, "Participant ${remoteParticipant.sid} connected to room ${room.name}")
            LanvarioLog.logInfo(TAG, "Participant: ${remoteParticipant.sid} connected to room")
            remoteParticipant.setListener(remoteParticipantListener)
        }

        // Nothing is passed to the track provider when a participant leaves; the event is only
        // logged.
        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            Log.d(TAG, "Participant ${remoteParticipant.sid} disconnected from room ${room.name}")
            LanvarioLog.logInfo(TAG, "Participant: ${remoteParticipant.sid} disconnected from room")
        }
    }

    override val trackProvider: TrackProvider = twilioTrackProvider

    override fun connect() {
        // VP8 hardware encoding is disabled on Pixel 3 devices
        if (Build.MODEL.contains("Pixel 3")) {
            // Build.MODEL.contains matches by substring, so "Pixel 3", "Pixel 3 XL" and "Pixel 3a"
            // all qualify. This is a static call on the encoder class and is not tied to this room
            // instance.
            MediaCodecVideoEncoder.disableVp8HwCodec()
        }
        // Network quality reporting is switched on, and the room sid from the constructor is used
        // as the room name.
        val connectOptionsBuilder = ConnectOptions.Builder(twilioAccessToken)
            .enableNetworkQuality(true)
            .roomName(twilioRoomSid)

        // Only the audio track is attached in the connect options; with no local audio track the
        // room is joined without one, and video and data are published later in onConnected.
        twilioTrackProvider.localAudioTrack?.also {
            connectOptionsBuilder.audioTracks(listOf(it))
        }

        // Video.connect returns the Room before the connection has finished; success or failure
        // arrives later through roomListener.
        room = Video.connect(context, connectOptionsBuilder.build(), roomListener)
        // The provider needs the Room reference to act on the room itself, so it is handed over as
        // soon as the Room object exists.
        twilioTrackProvider.room = room
    }

    /**
     * The provider is shut down before the room. The DISCONNECTED state is not emitted here; it
     * arrives through roomListener.onDisconnected. Because room is nulled, a second call only
     * repeats the provider's disconnect.
     */
    override fun disconnect() {
        twilioTrackProvider.disconnect()
        room?.disconnect()
        room = null
    }

    /**
     * A single instance serves every remote participant; the callbacks tell participants apart
     * only by remoteParticipant.sid, and only in the log messages.
     */
    private val remoteParticipantListener: RemoteParticipant.Listener = object : RemoteParticipant.Listener {
        override fun onAudioTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track published. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrackPublication.remoteAudioTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: audio was published by participant: ${remoteParticipant.sid}")
        }
        override fun onAudioTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Log.d(TAG, "Audio track subscribed. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrack.sid}")
            LanvarioLog.logInfo(TAG, "Subscribed to track of type: audio, participant: ${remoteParticipant.sid}")
            // A new wrapper is created for each event, so the provider receives a different
            // wrapper object for the same remote track on subscribe, enable and disable.
            twilioTrackProvider.onAudioTrackSubscribed(
                TwilioRemoteAudioTrackWrapper(
                    remoteAudioTrack
                )
            )
        }

        override fun onAudioTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            twilioException: TwilioException
        ) {
            // The exception goes to the first log entry; the second records only its numeric code,
            // and the provider is not told about the failure.
            LanvarioLog.logError(TAG, "Audio track subscription failed. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrackPublication.remoteAudioTrack?.sid}", twilioException)
            LanvarioLog.logError(TAG, "Failed to subscribe to track of type: audio, participant: ${remoteParticipant.sid}, error: ${twilioException.code}")
        }

        override fun onAudioTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            // remoteAudioTrack is null while the publication is not subscribed; in that case the
            // provider is not called and the event is only logged.
            remoteAudioTrackPublication.remoteAudioTrack?.also {
                twilioTrackProvider.onRemoteAudioTrackEnabled(
                    TwilioRemoteAudioTrackWrapper(
                        it
                    )
                )
            }
            Log.d(TAG, "Audio track enabled. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrackPublication.remoteAudioTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: audio has been enabled for participant: ${remoteParticipant.sid}")
        }

        override fun onAudioTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            // Same null rule as the enable case: the provider hears about the disable only when a
            // subscribed track object exists.
            remoteAudioTrackPublication.remoteAudioTrack?.also {
                twilioTrackProvider.onRemoteAudioTrackDisabled(
                    TwilioRemoteAudioTrackWrapper(
                        it
                    )
                )
            }
            Log.d(TAG, "Audio track disabled. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrackPublication.remoteAudioTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: audio has been disabled for participant: ${remoteParticipant.sid}")
        }

        // Unsubscribe is not forwarded to the provider, so it keeps whatever wrapper it received
        // at subscribe time.
        override fun onAudioTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Log.d(TAG, "Audio track unsubscribed. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrack.sid}")
            LanvarioLog.logInfo(TAG, "Unsubscribed from track of type: audio, participant: ${remoteParticipant.sid}")
        }

        override fun onAudioTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track unpublished. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteAudioTrackPublication.remoteAudioTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: audio was unpublished by participant: ${remoteParticipant.sid}")
        }

        override fun onVideoTrackPublished(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            Log.d(TAG, "Video track published. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrackPublication.remoteVideoTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: video was published by participant: ${remoteParticipant.sid}")
        }

        // Remote video subscriptions are logged but never passed to the provider.
        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Log.d(TAG, "Video track subscribed. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrack.sid}")
            LanvarioLog.logInfo(TAG, "Subscribed to track of type: video, participant: ${remoteParticipant.sid}")
        }

        override fun onVideoTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            twilioException: TwilioException
        ) {
            LanvarioLog.logError(TAG, "Video track subscription failed. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrackPublication.remoteVideoTrack?.sid}", twilioException)
            LanvarioLog.logError(TAG, "Failed to subscribe to track of type: video, participant: ${remoteParticipant.sid}, error: ${twilioException.code}")
        }

        override fun onVideoTrackEnabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            Log.d(TAG, "Video track enabled. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrackPublication.remoteVideoTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: video has been enabled for participant: ${remoteParticipant.sid}")
        }

        override fun onVideoTrackDisabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            Log.d(TAG, "Video track disabled. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrackPublication.remoteVideoTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: video has been disabled for participant: ${remoteParticipant.sid}")
        }

        override fun onVideoTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Log.d(TAG, "Video track unsubscribed. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrack.sid}")
            LanvarioLog.logInfo(TAG, "Unsubscribed from track of type: video, participant: ${remoteParticipant.sid}")
        }

        override fun onVideoTrackUnpublished(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            Log.d(TAG, "Video track unpublished. ParticipantId: ${remoteParticipant.sid}, Video track id: ${remoteVideoTrackPublication.remoteVideoTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: video was unpublished by participant: ${remoteParticipant.sid}")
        }

        override fun onDataTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            Log.d(TAG, "Data track published. ParticipantId: ${remoteParticipant.sid}, Data track id: ${remoteDataTrackPublication.remoteDataTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: data was published by participant: ${remoteParticipant.sid}")
        }

        override fun onDataTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            // Data tracks are forwarded before the log calls, so the provider gets them even if
            // logging throws.
            twilioTrackProvider.onDataTrackSubscribed(
                TwilioRemoteDataTrackWrapper(
                    remoteDataTrack
                )
            )
            Log.d(TAG, "Data track subscribed. ParticipantId: ${remoteParticipant.sid}, Data track id: ${remoteDataTrack.sid}")
            LanvarioLog.logInfo(TAG, "Subscribed to track of type: data, participant: ${remoteParticipant.sid}")
        }

        override fun onDataTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            twilioException: TwilioException
        ) {
            LanvarioLog.logError(TAG, "Data track subscription failed. ParticipantId: ${remoteParticipant.sid}, Data track id: ${remoteDataTrackPublication.remoteDataTrack?.sid}", twilioException)
            LanvarioLog.logError(TAG, "Failed to subscribe to track of type: data, participant: ${remoteParticipant.sid}, error: ${twilioException.code}")
        }

        // As with audio, losing a data track subscription is only logged.
        override fun onDataTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            Log.d(TAG, "Data track unsubscribed. ParticipantId: ${remoteParticipant.sid}, Data track id: ${remoteDataTrack.sid}")
            LanvarioLog.logInfo(TAG, "Unsubscribed from track of type: data, participant: ${remoteParticipant.sid}")
        }

        override fun onDataTrackUnpublished(remoteParticipant: RemoteParticipant, remoteDataTrackPublication: RemoteDataTrackPublication) {
            Log.d(TAG, "Data track unpublished. ParticipantId: ${remoteParticipant.sid}, Audio track id: ${remoteDataTrackPublication.remoteDataTrack?.sid}")
            LanvarioLog.logInfo(TAG, "Track of type: data was unpublished by participant: ${remoteParticipant.sid}")
        }
    }

    /**
     * Publications that are not yet subscribed are skipped; they reach the provider later through
     * onAudioTrackSubscribed once the participant listener is attached. For example, a participant
     * with two published audio tracks, one subscribed, forwards exactly one wrapper.
     */
    private fun handleAudioTracks(remoteAudioTracks: List<RemoteAudioTrackPublication>) {
        for (remoteAudioTrackPublication: RemoteAudioTrackPublication in remoteAudioTracks) {
            if(remoteAudioTrackPublication.isTrackSubscribed) {
                remoteAudioTrackPublication.remoteAudioTrack?.also {
                    twilioTrackProvider.onAudioTrackSubscribed(
                        TwilioRemoteAudioTrackWrapper(
                            it
                        )
                    )
                    Log.d(TAG, "Audio track subscribed. Audio track id: ${it.sid}")
                }
            }
        }
    }

    private fun handleVideoTracks(videoTracks: List<RemoteVideoTrackPublication>) {

    }

    /**
     * Uses the same rule as the audio case: only publications with isTrackSubscribed true and a
     * non-null remoteDataTrack are wrapped and forwarded.
     */
    private fun handleDataTracks(remoteDataTracks: List<RemoteDataTrackPublication>) {
        for (remoteDataTrackPublication: RemoteDataTrackPublication in remoteDataTracks) {
            if(remoteDataTrackPublication.isTrackSubscribed) {
                remoteDataTrackPublication.remoteDataTrack?.also {
                    twilioTrackProvider.onDataTrackSubscribed(
                        TwilioRemoteDataTrackWrapper(
                            it
                        )
                    )
                    Log.d(TAG, "Data track subscribed. Data track id: ${it.sid}")
                }
            }
        }
    }

    /**
     * The when has no else branch, so it must list every Room.State constant; if the SDK adds a
     * new state, this mapping will no longer compile until that state is handled.
     */
    private fun Room.State.toMediaRoomState(): MediaRoom.State =
        when (this) {
            Room.State.CONNECTING -> MediaRoom.State.CONNECTING
            Room.State.CONNECTED -> MediaRoom.State.CONNECTED
            Room.State.RECONNECTING -> MediaRoom.State.RECONNECTING
            Room.State.DISCONNECTED -> MediaRoom.State.DISCONNECTED
        }

    companion object {
        /**
         * simpleName gives "TwilioMediaRoom" as the tag for both Log and LanvarioLog calls.
         */
        private val TAG = TwilioMediaRoom::class.java.simpleName
    }

}
