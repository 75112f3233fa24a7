package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Observable

/**
 * Publishes the local tracks of a [MediaRoom] and hands on the remote ones.
 */
internal interface TrackProvider {
    val remoteAudioTracks: Observable<RemoteAudioTrack>
    val remoteVideoTracks: Observable<RemoteVideoTrack>
    val remoteDataTracks: Observable<RemoteDataTrack>

    fun publishAudioTrack(): LocalAudioTrack
    fun publishVideoTrack(videoCapturer: VideoCapturer): LocalVideoTrack
    fun publishDataTrack(): LocalDataTrack

    fun unpublishAudioTrack()
    fun unpublishVideoTrack()
    fun unpublishDataTrack()

    fun disconnect()
}
