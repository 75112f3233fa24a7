/*
 * Writable wall specialised to UserWallItem messages.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.commons.model.proto.user.UserWallItem

interface WritableUserWall : WritableLanvarioWall<UserWallItem>
