/*
 * Extends the readable wall with add, update, add-or-update and removal by id, all annotated for
 * the main thread.
 */
package pro.lanvario.sdk.internal.wall

import androidx.annotation.MainThread
import pro.lanvario.model.proto.WallItem

@MainThread
interface WritableLanvarioWall : ReadableLanvarioWall {
    fun addOrUpdate(item: WallItem)
    fun add(item: WallItem)
    fun update(item: WallItem)
    fun remove(itemId: String)
}
