/*
 * Fits the generic wall to room WallItems, keying its state by item id and labelling log lines
 * with the class name of each item's type.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

/**
 * A wall of [WallItem]s belonging to a room.
 */
class RoomWall(
    wallSync: WallSync<WallItem>? = null
) : LanvarioWall<WallItem>(wallSync), ReadableRoomWall, WritableRoomWall {
    override val TAG: String
        get() = RoomWall::class.java.simpleName

    override fun getId(item: WallItem): String = item.id
    /**
     * An item without a type logs as "null" instead of failing.
     */
    override fun getTypeName(item: WallItem): String = item.type?.javaClass?.simpleName ?: "null"
}
