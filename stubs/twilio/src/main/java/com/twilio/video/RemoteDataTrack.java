// Stand-in for Twilio Video's com.twilio.video.RemoteDataTrack: receives what the publisher's LocalDataTrack sends.
package com.twilio.video;

import java.nio.ByteBuffer;

public class RemoteDataTrack extends RemoteTrack {
    public interface Listener {
        void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer messageBuffer);

        void onMessage(RemoteDataTrack remoteDataTrack, String message);
    }

    private volatile Listener listener;

    RemoteDataTrack(LocalDataTrack source, RemoteParticipant participant) {
        super(source, participant);
    }

    public String getSid() {
        return sid;
    }

    /** Messages sent while no listener is set are dropped. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void deliver(byte[] bytes) {
        VideoService.post(() -> {
            Listener current = listener;
            if (current != null) {
                current.onMessage(this, ByteBuffer.wrap(bytes));
            }
        });
    }

    void deliver(String message) {
        VideoService.post(() -> {
            Listener current = listener;
            if (current != null) {
                current.onMessage(this, message);
            }
        });
    }
}
