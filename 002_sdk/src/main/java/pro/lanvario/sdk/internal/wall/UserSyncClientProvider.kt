/*
 * Sets up a sync client provider for one user's wall: a UserWallItem codec and a map name such as
 * user:42:wall for user id 42.
 */
package pro.lanvario.sdk.internal.wall

import android.content.Context
import pro.lanvario.commons.model.proto.user.UserWallItem

class UserSyncClientProvider(
    context: Context,
    userId: String,
    accessToken: String
) : SyncClientProvider<UserWallItem>(
    context,
    accessToken,
    WallItemCodec(UserWallItem.Companion),
    "user:$userId:wall"
) {
    override fun getId(item: UserWallItem): String = item.id
}
