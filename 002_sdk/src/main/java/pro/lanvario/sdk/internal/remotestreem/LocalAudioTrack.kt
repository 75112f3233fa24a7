package pro.lanvario.sdk.internal.remotestreem

/**
 * The local microphone track; an inactive track sends silence.
 */
internal interface LocalAudioTrack {
    var active: Boolean
}
