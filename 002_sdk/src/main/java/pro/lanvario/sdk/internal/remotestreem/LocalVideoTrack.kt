package pro.lanvario.sdk.internal.remotestreem

/**
 * The local camera track; an inactive track sends no frames.
 */
internal interface LocalVideoTrack {
    var active: Boolean
}
