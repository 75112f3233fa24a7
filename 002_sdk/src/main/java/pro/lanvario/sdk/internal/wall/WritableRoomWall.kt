/*
 * Writable wall specialised to room WallItem messages.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.model.proto.WallItem

interface WritableRoomWall : WritableLanvarioWall<WallItem>
