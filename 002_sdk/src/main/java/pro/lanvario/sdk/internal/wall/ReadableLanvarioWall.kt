package pro.lanvario.sdk.internal.wall

import io.reactivex.Observable

/**
 * Read-only wall interface
 */
interface ReadableLanvarioWall<T> {
    /**
     * Returns an observable which emits the existing items in the wall immediately, then completes.
     */
    val currentItems: Observable<T>

    /**
     * Returns an observable which emits the existing items in the wall immediately, and then emits
     * new or updated items as they come in.
     */
    val currentAndFutureItems: Observable<T>

    /**
     * Returns an observable of [WallItemEvent] which emits the existing items in the wall immediately, and then emits
     * new events related to additions, updates, or removals in this [ReadableLanvarioWall].
     */
    val currentAndFutureEvents: Observable<WallItemEvent<T>>
}
