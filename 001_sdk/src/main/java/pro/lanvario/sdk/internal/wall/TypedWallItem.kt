/*
 * Pairs a wall item with an accompanying value of type T.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

class TypedWallItem<T>(val item: WallItem, val data: T)
