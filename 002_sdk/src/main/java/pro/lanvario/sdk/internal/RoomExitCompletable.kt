/*
 * Turns a room exit into a completion signal: an exit that carries a cause fails with that cause,
 * and an exit without one completes normally.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.model.RoomExit

internal object RoomExitCompletable : Function<RoomExit, CompletableSource> {
    override fun apply(roomExit: RoomExit): CompletableSource {
        return if (roomExit.cause != null) {
            Completable.error(roomExit.cause)
        } else {
            Completable.complete()
        }
    }
}
