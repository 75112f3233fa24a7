/*
 * Binds the generic Twilio wall sync to UserWallItem messages. It uses the user sync client
 * provider, and by default creates a new connection listener and a new map observer.
 */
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
     * Returns the item's stored id.
     */
    override fun getId(item: UserWallItem): String = item.id
}
