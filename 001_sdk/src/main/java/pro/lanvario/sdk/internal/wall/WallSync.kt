/*
 * Contract for a wall sync connection that is opened and closed, takes local events and exposes
 * remote events and items present on connect.
 */
package pro.lanvario.sdk.internal.wall

import io.reactivex.Observable
import pro.lanvario.model.proto.WallItem

interface WallSync {
    fun connect()
    fun disconnect()
    fun accept(event: WallSyncEvent)
    val remoteEvents: Observable<WallSyncEvent>
    val existingItemsOnConnect: Observable<List<WallItem>>
}
