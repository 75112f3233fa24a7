/*
 * Republishes Sync client connection state changes on a relay, so TwilioWallSync can log them
 * through an Rx subscription.
 */
package pro.lanvario.sdk.internal.wall

import com.jakewharton.rxrelay2.PublishRelay
import com.twilio.sync.SyncClient

open class TwilioSyncConnectionStateListener : SyncClient.ConnectionStateListener {
    var connectionStateChanged: PublishRelay<SyncClient.ConnectionState> =
        PublishRelay.create()

    override fun onConnectionStateChanged(state: SyncClient.ConnectionState) {
        connectionStateChanged.accept(state)
    }
}
