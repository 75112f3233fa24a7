package pro.lanvario.sdk.internal.remotestreem

/**
 * A remote participant's audio track; it is heard only while playback is enabled.
 */
internal interface RemoteAudioTrack {
    var playbackEnabled: Boolean
}
