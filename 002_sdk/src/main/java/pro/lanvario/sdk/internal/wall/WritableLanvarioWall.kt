/*
 * Adds write operations to a readable wall, marked for main-thread calls.
 */
package pro.lanvario.sdk.internal.wall

import androidx.annotation.MainThread

@MainThread
interface WritableLanvarioWall<T>: ReadableLanvarioWall<T> {
    fun addOrUpdate(item: T)
    fun add(item: T)
    fun update(item: T)
    fun remove(itemId: String)
}
