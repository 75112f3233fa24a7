// Stand-in for Twilio Video's com.twilio.video.Room: one participant's connection to an in-process room.
package com.twilio.video;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Room {
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, @Nullable TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    final VideoService.Registry registry;
    private final String name;
    private final Listener listener;
    private String sid;
    State state = State.CONNECTING;
    private LocalParticipant localParticipant;
    /** The other participants as this one sees them; guarded by VideoService.LOCK. */
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();

    Room(VideoService.Registry registry, String name, Listener listener) {
        this.registry = registry;
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        synchronized (VideoService.LOCK) {
            return sid;
        }
    }

    public State getState() {
        synchronized (VideoService.LOCK) {
            return state;
        }
    }

    /** Null until the room is connected. */
    @Nullable
    public LocalParticipant getLocalParticipant() {
        synchronized (VideoService.LOCK) {
            return localParticipant;
        }
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        synchronized (VideoService.LOCK) {
            return new ArrayList<>(remoteParticipants);
        }
    }

    /** Leaves the room: the others hear onParticipantDisconnected, this listener onDisconnected. */
    public void disconnect() {
        synchronized (VideoService.LOCK) {
            if (state != State.CONNECTED && state != State.RECONNECTING) {
                return;
            }
            for (Room other : registry.others(this)) {
                RemoteParticipant seenByOther = other.find(localParticipant);
                if (seenByOther != null) {
                    other.remoteParticipants.remove(seenByOther);
                    seenByOther.removeAll(true);
                    VideoService.post(() -> other.listener.onParticipantDisconnected(other, seenByOther));
                }
            }
            for (RemoteParticipant seen : remoteParticipants) {
                seen.removeAll(false);
            }
            remoteParticipants.clear();
            localParticipant.leave();
            registry.leave(this);
            state = State.DISCONNECTED;
            VideoService.post(() -> listener.onDisconnected(this, null));
        }
    }

    void fail(TwilioException exception) {
        synchronized (VideoService.LOCK) {
            state = State.DISCONNECTED;
        }
        VideoService.post(() -> listener.onConnectFailure(this, exception));
    }

    /**
     * Joins at once. Tracks the others published earlier are already subscribed when onConnected runs (no
     * callbacks for them); the others hear onParticipantConnected and then this one's connect-time audio tracks.
     */
    void connect(List<LocalAudioTrack> audioTracks) {
        synchronized (VideoService.LOCK) {
            localParticipant = new LocalParticipant(this);
            List<Room> others = registry.join(this);
            sid = registry.roomSid(name);
            state = State.CONNECTED;
            for (Room other : others) {
                RemoteParticipant seen = new RemoteParticipant(other.localParticipant);
                remoteParticipants.add(seen);
                for (LocalTrack track : other.localParticipant.tracks) {
                    seen.add(track, false);
                }
                RemoteParticipant seenByOther = new RemoteParticipant(localParticipant);
                other.remoteParticipants.add(seenByOther);
                VideoService.post(() -> other.listener.onParticipantConnected(other, seenByOther));
            }
            for (LocalAudioTrack track : audioTracks) {
                localParticipant.publish(track);
            }
            VideoService.post(() -> listener.onConnected(this));
        }
    }

    /** This room's view of the given participant; caller holds LOCK. */
    @Nullable
    RemoteParticipant find(LocalParticipant participant) {
        for (RemoteParticipant remoteParticipant : remoteParticipants) {
            if (remoteParticipant.source == participant) {
                return remoteParticipant;
            }
        }
        return null;
    }
}
