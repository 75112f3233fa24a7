/*
 * Binds the Sync provider to one room's WallItems, stored in a map uniquely named "<roomId>:wall"
 * (room "r1" gives "r1:wall") and keyed by item id.
 */
package pro.lanvario.sdk.internal.wall

import android.content.Context
import pro.lanvario.model.proto.WallItem

/**
 * Room wall w/ Twilio Sync
 */
class RoomSyncClientProvider(
    context: Context,
    roomId: String,
    accessToken: String
) : SyncClientProvider<WallItem>(
    context,
    accessToken,
    WallItemCodec(WallItem.Companion),
    "$roomId:wall"
) {

    override fun getId(item: WallItem): String = item.id
}
