package pro.lanvario.sdk.internal.remotestreem

import java.nio.ByteBuffer

/**
 * The local data track; each message reaches every remote participant's [RemoteDataTrack].
 */
internal interface LocalDataTrack {
    fun send(message: ByteBuffer)
}
