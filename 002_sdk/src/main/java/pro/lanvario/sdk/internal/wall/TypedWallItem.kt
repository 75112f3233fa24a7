/*
 * Pairs a wall item with extra data of another type.
 */
package pro.lanvario.sdk.internal.wall

class TypedWallItem <T, S>
constructor(
    val item: T,
    val data: S
)
