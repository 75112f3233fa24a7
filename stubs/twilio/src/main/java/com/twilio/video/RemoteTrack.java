// Stand-in for Twilio Video's remote track state (shared by RemoteAudioTrack, RemoteVideoTrack, RemoteDataTrack).
package com.twilio.video;

/** One participant's view of another participant's published local track. */
abstract class RemoteTrack {
    final LocalTrack source;
    final RemoteParticipant participant;
    final String sid;
    /** Guarded by VideoService.LOCK. */
    boolean enabled;
    RemoteTrackPublication publication;

    RemoteTrack(LocalTrack source, RemoteParticipant participant) {
        this.source = source;
        this.participant = participant;
        this.sid = source.sid;
        this.enabled = source.enabled;
    }

    boolean enabled() {
        synchronized (VideoService.LOCK) {
            return enabled;
        }
    }
}
