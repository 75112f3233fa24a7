/*
 * User wall for UserWallItem, supplying the generic wall with each item's id and type name.
 */
package pro.lanvario.sdk.internal.wall

import pro.lanvario.commons.model.proto.user.UserWallItem

class UserWall(wallSync: WallSync<UserWallItem>? = null): LanvarioWall<UserWallItem>(wallSync), ReadableUserWall, WritableUserWall {

    override val TAG: String
        get() = UserWall::class.java.getSimpleName()

    override fun getId(item: UserWallItem): String = item.id

    /**
     * The runtime simple class name of the item's type, or the text null when the type is null.
     */
    override fun getTypeName(item: UserWallItem): String = item.type?.javaClass?.simpleName?: "null"
}
