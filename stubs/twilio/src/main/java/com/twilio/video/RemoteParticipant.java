// Stand-in for Twilio Video's com.twilio.video.RemoteParticipant: one room's view of another participant.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant,
                RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant,
                RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onDataTrackPublished(RemoteParticipant remoteParticipant,
                RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(RemoteParticipant remoteParticipant,
                RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant,
                RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant,
                RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
    }

    final LocalParticipant source;
    /** Guarded by VideoService.LOCK. */
    private final List<RemoteTrackPublication> publications = new ArrayList<>();
    private volatile Listener listener;

    RemoteParticipant(LocalParticipant source) {
        this.source = source;
    }

    public String getSid() {
        return source.getSid();
    }

    /** Callbacks already queued reach the listener set when they run. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<RemoteAudioTrackPublication> getRemoteAudioTracks() {
        return publications(RemoteAudioTrackPublication.class);
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return publications(RemoteVideoTrackPublication.class);
    }

    public List<RemoteDataTrackPublication> getRemoteDataTracks() {
        return publications(RemoteDataTrackPublication.class);
    }

    private <T extends RemoteTrackPublication> List<T> publications(Class<T> type) {
        List<T> result = new ArrayList<>();
        synchronized (VideoService.LOCK) {
            for (RemoteTrackPublication publication : publications) {
                if (type.isInstance(publication)) {
                    result.add(type.cast(publication));
                }
            }
        }
        return result;
    }

    /** Mirrors a published local track as published and subscribed; caller holds LOCK. */
    void add(LocalTrack track, boolean notify) {
        RemoteTrackPublication publication;
        if (track instanceof LocalAudioTrack) {
            publication = new RemoteAudioTrackPublication(new RemoteAudioTrack((LocalAudioTrack) track, this));
        } else if (track instanceof LocalVideoTrack) {
            publication = new RemoteVideoTrackPublication(new RemoteVideoTrack((LocalVideoTrack) track, this));
        } else {
            publication = new RemoteDataTrackPublication(new RemoteDataTrack((LocalDataTrack) track, this));
        }
        track.mirrors.add(publication.track);
        publications.add(publication);
        if (notify) {
            // This stub subscribes every published track as soon as it is added and reports
            // published and subscribed back to back, while the real SDK subscribes over the
            // network and can report a subscription failure instead.
            VideoService.post(() -> dispatchPublished(publication));
        }
    }

    /** Drops the view of one track (unsubscribed, then unpublished); caller holds LOCK. */
    void remove(RemoteTrack track, boolean notify) {
        RemoteTrackPublication publication = track.publication;
        publications.remove(publication);
        track.source.mirrors.remove(track);
        publication.subscribed = false;
        if (notify) {
            VideoService.post(() -> dispatchUnpublished(publication));
        }
    }

    /** Drops the views of all tracks; caller holds LOCK. */
    void removeAll(boolean notify) {
        for (RemoteTrackPublication publication : new ArrayList<>(publications)) {
            remove(publication.track, notify);
        }
    }

    /** Caller holds LOCK. */
    void enabledChanged(RemoteTrackPublication publication) {
        boolean enabled = publication.track.enabled;
        VideoService.post(() -> dispatchEnabled(publication, enabled));
    }

    private void dispatchPublished(RemoteTrackPublication publication) {
        Listener current = listener;
        if (current == null) {
            return;
        }
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            current.onAudioTrackPublished(this, audio);
            current.onAudioTrackSubscribed(this, audio, (RemoteAudioTrack) publication.track);
        } else if (publication instanceof RemoteVideoTrackPublication) {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            current.onVideoTrackPublished(this, video);
            current.onVideoTrackSubscribed(this, video, (RemoteVideoTrack) publication.track);
        } else {
            RemoteDataTrackPublication data = (RemoteDataTrackPublication) publication;
            current.onDataTrackPublished(this, data);
            current.onDataTrackSubscribed(this, data, (RemoteDataTrack) publication.track);
        }
    }

    private void dispatchUnpublished(RemoteTrackPublication publication) {
        Listener current = listener;
        if (current == null) {
            return;
        }
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            current.onAudioTrackUnsubscribed(this, audio, (RemoteAudioTrack) publication.track);
            current.onAudioTrackUnpublished(this, audio);
        } else if (publication instanceof RemoteVideoTrackPublication) {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            current.onVideoTrackUnsubscribed(this, video, (RemoteVideoTrack) publication.track);
            current.onVideoTrackUnpublished(this, video);
        } else {
            RemoteDataTrackPublication data = (RemoteDataTrackPublication) publication;
            current.onDataTrackUnsubscribed(this, data, (RemoteDataTrack) publication.track);
            current.onDataTrackUnpublished(this, data);
        }
    }

    private void dispatchEnabled(RemoteTrackPublication publication, boolean enabled) {
        Listener current = listener;
        if (current == null) {
            return;
        }
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            if (enabled) {
                current.onAudioTrackEnabled(this, audio);
            } else {
                current.onAudioTrackDisabled(this, audio);
            }
        } else if (publication instanceof RemoteVideoTrackPublication) {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            if (enabled) {
                current.onVideoTrackEnabled(this, video);
            } else {
                current.onVideoTrackDisabled(this, video);
            }
        }
    }
}
