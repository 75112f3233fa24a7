package pro.lanvario.sdk.internal.wall

import io.reactivex.Observable
import pro.lanvario.model.proto.WallItem

/**
 * Read-only view of a wall. The current-and-future streams emit the items present at subscription
 * first, then follow later changes.
 */
interface ReadableLanvarioWall {

    /**
     * Returns a snapshot of the wall items that are currently in the wall.
     *
     * @return an [Observable] stream of snapshot items.
     */
    fun getCurrentItems(): Observable<WallItem>

    /**
     * Returns a stream of wall items.
     *
     * It starts off emitting the wall items currently in the wall. After that it emits
     * any items added to or updated in the wall (after subscription). The stream does not complete.
     *
     * @return an [Observable] stream of current and future wall items.
     */
    fun getCurrentAndFutureItems(): Observable<WallItem>

    /**
     * Provides item events with their type information.
     *
     * @see [getCurrentAndFutureItems]
     */
    fun getCurrentAndFutureEvents(): Observable<WallItemEvent>
}
