/*
 * Pairs a wall item event with an accompanying value of type T.
 */
package pro.lanvario.sdk.internal.wall

class TypedWallItemEvent<T>(val event: WallItemEvent, val data: T)
