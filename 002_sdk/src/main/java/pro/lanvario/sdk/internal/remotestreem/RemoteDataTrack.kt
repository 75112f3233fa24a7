package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Observable
import java.nio.ByteBuffer

/**
 * A remote participant's data track; [messages] emits each message it receives.
 */
internal interface RemoteDataTrack {
    val messages: Observable<ByteBuffer>
}
