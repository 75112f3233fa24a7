package pro.lanvario.sdk.internal.wall

import pro.lanvario.commons.model.proto.user.UserWallItem

/**
 * Read-only version of UserWall
 */
interface ReadableUserWall : ReadableLanvarioWall<UserWallItem>
