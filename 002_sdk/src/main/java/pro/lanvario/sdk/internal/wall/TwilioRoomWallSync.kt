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
     * In Kotlin a member beats an extension, so this getter reads the item's own id field.
     */
    override val WallItem.id: String
        get() = this.id
}
