/*
 * Pairs a wall item event with extra data of another type.
 */
package pro.lanvario.sdk.internal.wall

class TypedWallItemEvent <T: Any, S>
constructor(
    val event: WallItemEvent<T>,
    val data: S
)
