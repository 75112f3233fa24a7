package pro.lanvario.sdk.internal.wall

import io.reactivex.Scheduler
import pro.lanvario.commons.model.proto.user.UserWallItem

class TwilioUserWallSync(
    syncProvider: UserSyncClientProvider,
    scheduler: Scheduler,
    connectionStateListener: TwilioSyncConnectionStateListener = TwilioSyncConnectionStateListener(),
    mapObserver: TwilioSyncMapObserver = TwilioSyncMapObserver()
) : TwilioWallSync<UserWallItem>(
    syncProvider,
    scheduler,
    connectionStateListener,
    mapObserver
) {
    /**
     * The member id takes precedence over this extension, so the getter returns the item's stored
     * id.
     */
    override val UserWallItem.id: String
        get() = this.id
}
