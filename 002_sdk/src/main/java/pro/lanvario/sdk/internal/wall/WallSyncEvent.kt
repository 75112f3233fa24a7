/*
 * Sync changes; Remove holds only the item id, not the item.
 */
package pro.lanvario.sdk.internal.wall

sealed class WallSyncEvent<T> {
    class Add<T>(val item: T): WallSyncEvent<T>()
    class Update<T>(val item: T): WallSyncEvent<T>()
    class Remove<T>(val itemId: String): WallSyncEvent<T>()
}
