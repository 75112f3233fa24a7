/*
 * Events that each carry a wall item; Updated adds the previous version, and Removed keeps the
 * whole item.
 */
package pro.lanvario.sdk.internal.wall

sealed class WallItemEvent<T>(val item: T) {
    class Existing<T>(item: T) : WallItemEvent<T>(item)

    class Added<T>(item: T) : WallItemEvent<T>(item)

    class Updated<T>(item: T, val previousVersion: T) : WallItemEvent<T>(item)

    class Removed<T>(removedItem: T) : WallItemEvent<T>(removedItem)
}
