package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

/**
 * Read-only version of RoomWall
 */
interface ReadableRoomWall : ReadableLanvarioWall<WallItem>
