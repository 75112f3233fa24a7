/*
 * Sync change types: added or updated items travel whole, while removals carry only the item id.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

sealed class WallSyncEvent {
    class Add(val item: WallItem) : WallSyncEvent()
    class Update(val item: WallItem) : WallSyncEvent()
    class Remove(val itemId: String) : WallSyncEvent()
}
