package pro.lanvario.sdk.internal.remotestreem

/**
 * A remote participant's video track.
 */
internal interface RemoteVideoTrack
