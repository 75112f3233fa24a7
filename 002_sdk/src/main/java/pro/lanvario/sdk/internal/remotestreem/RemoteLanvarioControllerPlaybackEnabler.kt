package pro.lanvario.sdk.internal.remotestreem

/**
 * Enables playback for an audio track
 */
internal object RemoteLanvarioControllerPlaybackEnabler :
    (RemoteAudioTrack) -> Unit {
    /**
     * Sets playbackEnabled to true; calling it again has the same effect.
     */
    override fun invoke(audioTrack: RemoteAudioTrack) {
        audioTrack.playbackEnabled = true
    }
}
