/*
 * Binds the generic Twilio wall sync to room WallItem messages. It uses the room sync client
 * provider, and by default creates a new connection listener and a new map observer.
 */
package pro.lanvario.sdk.internal.wall

import io.reactivex.Scheduler
import pro.lanvario.model.proto.WallItem

class TwilioRoomWallSync(
    syncProvider: RoomSyncClientProvider,
    scheduler: Scheduler,
    connectionStateListener: TwilioSyncConnectionStateListener = TwilioSyncConnectionStateListener(),
    mapObserver: TwilioSyncMapObserver = TwilioSyncMapObserver()
) : TwilioWallSync<WallItem>(
    syncProvider,
    scheduler,
    connectionStateListener,
    mapObserver
) {
    /**
     * The item's own id field names it in the Sync map.
     */
    override fun getId(item: WallItem): String = item.id
}
