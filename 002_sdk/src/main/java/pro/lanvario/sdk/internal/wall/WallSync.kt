/*
 * Contract for syncing a wall: connect and disconnect, sending local changes, and receiving stored
 * and remote items.
 */
package pro.lanvario.sdk.internal.wall

import io.reactivex.Observable

interface WallSync<T> {
    fun connect()
    fun disconnect()
    fun accept(event: WallSyncEvent<T>)
    fun getRemoteEvents(): Observable<WallSyncEvent<T>>
    fun getExistingItemsOnConnect(): Observable<List<T>>
}
