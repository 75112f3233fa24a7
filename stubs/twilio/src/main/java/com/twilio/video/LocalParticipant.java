// Stand-in for Twilio Video's com.twilio.video.LocalParticipant.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    private final Room room;
    private final String sid = VideoService.sid("PA");
    /** Published tracks; guarded by VideoService.LOCK. */
    final List<LocalTrack> tracks = new ArrayList<>();

    LocalParticipant(Room room) {
        this.room = room;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Publishing finishes at once here and nothing reports back to the local side, while the real
     * SDK confirms or fails each publication through a LocalParticipant listener.
     */
    public boolean publishTrack(LocalAudioTrack localAudioTrack) {
        return publish(localAudioTrack);
    }

    public boolean publishTrack(LocalVideoTrack localVideoTrack) {
        return publish(localVideoTrack);
    }

    public boolean publishTrack(LocalDataTrack localDataTrack) {
        return publish(localDataTrack);
    }

    public boolean unpublishTrack(LocalAudioTrack localAudioTrack) {
        return unpublish(localAudioTrack);
    }

    public boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        return unpublish(localVideoTrack);
    }

    public boolean unpublishTrack(LocalDataTrack localDataTrack) {
        return unpublish(localDataTrack);
    }

    /** The others see the track published and subscribed. False if not connected or already published. */
    boolean publish(LocalTrack track) {
        synchronized (VideoService.LOCK) {
            if (track == null || room.state != Room.State.CONNECTED || track.publisher != null) {
                return false;
            }
            track.publisher = this;
            track.sid = VideoService.sid("MT");
            tracks.add(track);
            for (Room other : room.registry.others(room)) {
                RemoteParticipant seen = other.find(this);
                if (seen != null) {
                    seen.add(track, true);
                }
            }
            return true;
        }
    }

    /** The others see the track unsubscribed and unpublished. */
    boolean unpublish(LocalTrack track) {
        synchronized (VideoService.LOCK) {
            if (track == null || track.publisher != this) {
                return false;
            }
            tracks.remove(track);
            track.publisher = null;
            for (RemoteTrack mirror : new ArrayList<>(track.mirrors)) {
                mirror.participant.remove(mirror, true);
            }
            return true;
        }
    }

    /** Called when the room disconnects, after the others dropped their views; caller holds LOCK. */
    void leave() {
        for (LocalTrack track : tracks) {
            track.publisher = null;
            track.mirrors.clear();
        }
        tracks.clear();
    }
}
