/*
 * Adapts a Twilio Video room to the MediaRoom interface. connect builds ConnectOptions from the
 * token and room sid and opens the room asynchronously, and from then on roomListener mirrors
 * every Twilio room state change into a BehaviorSubject that callers observe as state. When the
 * connection completes, the local audio, video and data tracks held by TwilioTrackProvider are
 * published, and remote participants get remoteParticipantListener. That listener hands subscribed
 * remote audio and data tracks back to the same provider as wrappers. disconnect shuts down the
 * provider before the room.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import android.annotation.SuppressLint
import android.content.Context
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

import pro.lanvario.sdk.internal.remotestreem.MediaRoom
import pro.lanvario.sdk.internal.remotestreem.TrackProvider

/**
 * Lint's missing-permission check is silenced for the whole class; nothing here requests or checks
 * runtime permissions before connecting or publishing.
 */
@SuppressLint("MissingPermission")
internal class TwilioMediaRoom(
    private val context: Context,
    private val twilioRoomSid: String,
    private val twilioAccessToken: String
) : MediaRoom {

    private val twilioTrackProvider = TwilioTrackProvider(context)
    override val trackProvider: TrackProvider = twilioTrackProvider

    companion object{
        private val TAG = TwilioMediaRoom::class.java.simpleName
    }
    /**
     * Set by connect and cleared by disconnect; null means no room handle is held.
     */
    private var room: Room? = null

    /**
     * A BehaviorSubject replays the latest value, so a subscriber that arrives before connect sees
     * DISCONNECTED. connect emits nothing itself; every later value comes from roomListener.
     */
    private val _state = BehaviorSubject.createDefault<MediaRoom.State>(MediaRoom.State.DISCONNECTED)
    override val state: Observable<MediaRoom.State> = _state

    override fun connect() {
        // The room is joined by name using the sid, with network quality reporting on. The local
        // audio track is attached only if the provider already has one; when it is null, the room
        // is joined without audio in the options.
        val connectionOptions = ConnectOptions.Builder(twilioAccessToken).apply {
            enableNetworkQuality(true)
            roomName(twilioRoomSid)
            twilioTrackProvider.localAudioTrack?.let {
                audioTracks(listOf(it))
            }

        }.build()

        // Video.connect returns the Room at once, but the connection finishes later through
        // roomListener callbacks. roomListener is initialised further down the class body; that
        // only works because connect runs after construction has finished.
        room = Video.connect(
            context,
            connectionOptions,
            roomListener
        )

        // The provider gets the room handle right away, before onConnected has fired.
        twilioTrackProvider.setRoom(room)
    }

    /**
     * The provider is shut down before the room. The DISCONNECTED state still arrives later
     * through onDisconnected, which receives the room as an argument even though the field is
     * already null.
     */
    override fun disconnect() {
        twilioTrackProvider.disconnect()
        room?.disconnect()
        room = null
    }

    private val roomListener = object : Room.Listener{

        // Participants already in the room never trigger onParticipantConnected, so they get the
        // listener here. checkNotNull throws IllegalStateException if the room has no local
        // participant while a local track exists.
        override fun onConnected(room: Room) {
            Log.d(TAG, "Connected to room ${room.name}")
            room.remoteParticipants.forEach {
                it.setListener(remoteParticipantListener)
            }
            twilioTrackProvider.localAudioTrack?.let {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

            twilioTrackProvider.localVideoTrack?.let {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

            twilioTrackProvider.localDataTrack?.let {
                checkNotNull(room.localParticipant).publishTrack(it)
            }

            // State is emitted only after the local tracks have been handed to publishTrack.
            _state.onNext(room.state.toMediaRoomState())
        }

        // No retry is attempted; observers just receive whatever state the failed room reports.
        override fun onConnectFailure(room: Room, error: TwilioException) {
            Log.d(TAG, "Failed to connect to room ${room.name}", error)
            _state.onNext(room.state.toMediaRoomState())

        }

        // Reconnection is handled by the Twilio SDK; this class only mirrors the resulting
        // RECONNECTING and, later, CONNECTED states.
        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            Log.d(TAG, "Reconnecting to room ${room.name}, cause:", twilioException)
            _state.onNext(room.state.toMediaRoomState())
        }

        override fun onReconnected(room: Room) {
            Log.d(TAG, "Reconnected to room ${room.name}!")
            _state.onNext(room.state.toMediaRoomState())
        }

        // error is null for a disconnect that was asked for, so it is logged as nullable.
        override fun onDisconnected(room: Room, error: TwilioException?) {
            Log.d(TAG, "Disconnected from room ${room.name}", error)
            _state.onNext(room.state.toMediaRoomState())
        }

        // A single listener instance is shared by all remote participants, so its callbacks tell
        // them apart only by the participant argument.
        override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
            Log.d(TAG, "Participant ${participant.sid} connected to room ${room.name}")
            participant.setListener(
                remoteParticipantListener
            )
        }

        // This is only logged; the provider is not told, so tracks already forwarded for this
        // participant stay with it.
        override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {
            Log.d(TAG, "Participant ${participant.sid} disconnected from room ${room.name}")
        }

        // Recording start and stop are ignored.
        override fun onRecordingStarted(room: Room) {

        }

        override fun onRecordingStopped(room: Room) {

        }
    }

    /**
     * Remote tracks reach the provider only through subscription callbacks, and only audio and
     * data tracks are forwarded. Publication, enable and disable events and every video event are
     * only logged.
     */
    private val remoteParticipantListener = object : RemoteParticipant.Listener{
        override fun onAudioTrackPublished(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track published. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteAudioTrack?.sid}")
        }

        override fun onAudioTrackSubscribed(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication,
            audioTrack: RemoteAudioTrack
        ) {

            Log.d(TAG, "Audio track subscribed. ParticipantId: ${participant.sid}, Audio track id: ${audioTrack.sid}")
            // Wrapping the track hides the Twilio type from the provider's consumers; a new
            // wrapper is created on every subscription.
            twilioTrackProvider.onAudioTrackSubscribed(TwilioRemoteAudioTrackWrapper(audioTrack))
        }

        override fun onAudioTrackSubscriptionFailed(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication,
            error: TwilioException
        ) {
            Log.e(TAG, "Audio track subscription failed. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteAudioTrack?.sid}", error)
        }

        override fun onAudioTrackEnabled(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track enabled. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteAudioTrack?.sid}")
        }

        override fun onAudioTrackDisabled(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track disabled. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteAudioTrack?.sid}")
        }

        // Unsubscription is only logged; the provider keeps the wrapper it received earlier.
        override fun onAudioTrackUnsubscribed(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication,
            audioTrack: RemoteAudioTrack
        ) {
            Log.d(TAG, "Audio track unsubscribed. ParticipantId: ${participant.sid}, Audio track id: ${audioTrack.sid}")
        }

        override fun onAudioTrackUnpublished(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "Audio track unpublished. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteAudioTrack?.sid}")
        }

        override fun onVideoTrackPublished(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "Video track published. ParticipantId: ${participant.sid}, Video track id: ${publication.remoteVideoTrack?.sid}")
        }

        override fun onVideoTrackSubscribed(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication,
            videoTrack: RemoteVideoTrack
        ) {
            // Subscribed remote video is not forwarded, so the provider never receives remote
            // video tracks.
            Log.d(TAG, "Video track subscribed. ParticipantId: ${participant.sid}, Video track id: ${videoTrack.sid}")
        }

        override fun onVideoTrackSubscriptionFailed(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication,
            error: TwilioException
        ) {
            Log.e(TAG, "Video track subscription failed. ParticipantId: ${participant.sid}, Video track id: ${publication.remoteVideoTrack?.sid}", error)
        }

        override fun onVideoTrackEnabled(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "Video track enabled. ParticipantId: ${participant.sid}, Video track id: ${publication.remoteVideoTrack?.sid}")
        }

        override fun onVideoTrackDisabled(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "Video track disabled. ParticipantId: ${participant.sid}, Video track id: ${publication.remoteVideoTrack?.sid}")
        }

        override fun onVideoTrackUnsubscribed(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication,
            videoTrack: RemoteVideoTrack
        ) {
            Log.d(TAG, "Video track unsubscribed. ParticipantId: ${participant.sid}, Video track id: ${videoTrack.sid}")
        }

        override fun onVideoTrackUnpublished(
            participant: RemoteParticipant,
            publication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "Video track unpublished. ParticipantId: ${participant.sid}, Video track id: ${publication.remoteVideoTrack?.sid}")
        }

        override fun onDataTrackPublished(
            participant: RemoteParticipant,
            publication: RemoteDataTrackPublication
        ) {
            Log.d(TAG, "Data track published. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteDataTrack?.sid}")
        }

        override fun onDataTrackSubscribed(
            participant: RemoteParticipant,
            publication: RemoteDataTrackPublication,
            dataTrack: RemoteDataTrack
        ) {
            // Forwarded before logging, so the provider sees the data track as soon as the
            // subscription is reported.
            twilioTrackProvider.onDataTrackSubscribed(TwilioRemoteDataTrackWrapper(dataTrack))
            Log.d(TAG, "Data track subscribed. ParticipantId: ${participant.sid}, Data track id: ${dataTrack.sid}")
        }

        override fun onDataTrackSubscriptionFailed(
            participant: RemoteParticipant,
            publication: RemoteDataTrackPublication,
            error: TwilioException
        ) {
            Log.e(TAG, "Data track subscription failed. ParticipantId: ${participant.sid}, Data track id: ${publication.remoteDataTrack?.sid}", error)
        }

        override fun onDataTrackUnsubscribed(
            participant: RemoteParticipant,
            publication: RemoteDataTrackPublication,
            dataTrack: RemoteDataTrack
        ) {
            // As with audio, the provider is not told that this data track has gone.
            Log.d(TAG, "Data track unsubscribed. ParticipantId: ${participant.sid}, Data track id: ${dataTrack.sid}")
        }

        override fun onDataTrackUnpublished(
            participant: RemoteParticipant,
            publication: RemoteDataTrackPublication
        ) {
            Log.d(TAG, "Data track unpublished. ParticipantId: ${participant.sid}, Audio track id: ${publication.remoteDataTrack?.sid}")
        }

    }

    /**
     * Maps each of the four Twilio room states one-to-one by name, for example
     * Room.State.RECONNECTING becomes MediaRoom.State.RECONNECTING. The when has no else branch,
     * so it relies on covering every Room.State value.
     */
    private fun Room.State.toMediaRoomState() : MediaRoom.State{
        return when (this) {
            Room.State.CONNECTING -> MediaRoom.State.CONNECTING
            Room.State.CONNECTED -> MediaRoom.State.CONNECTED
            Room.State.RECONNECTING -> MediaRoom.State.RECONNECTING
            Room.State.DISCONNECTED -> MediaRoom.State.DISCONNECTED
        }
    }
}
