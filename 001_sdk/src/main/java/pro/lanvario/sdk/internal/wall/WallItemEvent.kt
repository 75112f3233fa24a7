/*
 * Sealed event type carrying a wall item; Updated also keeps the previous version, and Removed
 * carries the removed item.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

sealed class WallItemEvent(val item: WallItem) {
    class Existing(item: WallItem) : WallItemEvent(item)
    class Added(item: WallItem) : WallItemEvent(item)
    class Updated(item: WallItem, val previousVersion: WallItem) : WallItemEvent(item)
    class Removed(removedItem: WallItem) : WallItemEvent(removedItem)
}
