package pro.lanvario.sdk.internal.wall

import pro.lanvario.commons.model.proto.user.UserWallItem

class UserWall(wallSync: WallSync<UserWallItem>? = null): LanvarioWall<UserWallItem>(wallSync), ReadableUserWall, WritableUserWall {

    private val TAG = UserWall::class.java.getSimpleName()

    override val UserWallItem.id: String
        get() = this.id

    /**
     * The simple class name of the set type, or the literal "null" when no type is set.
     */
    override val UserWallItem.typeName: String
        get() = type?.javaClass?.simpleName?: "null"

    override fun getTAG() = TAG
}
