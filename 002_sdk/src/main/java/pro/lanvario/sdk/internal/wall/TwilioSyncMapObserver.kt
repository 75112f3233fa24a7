/*
 * Bridges the Sync map callbacks to Rx relays, one relay per event kind, so TwilioWallSync can
 * filter, decode and log them as streams. The relays hold no values, so a subscriber misses any
 * event sent before it attaches.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.jakewharton.rxrelay2.PublishRelay
import com.twilio.sync.ErrorInfo
import com.twilio.sync.EventContext
import com.twilio.sync.Map
import com.twilio.sync.MapObserver
import org.json.JSONObject

open class TwilioSyncMapObserver : MapObserver() {
    val mapOpened: PublishRelay<Map> = PublishRelay.create()
    val mapRemoved: PublishRelay<EventContext> = PublishRelay.create()
    val errorOccurred: PublishRelay<ErrorInfo> = PublishRelay.create()
    /**
     * Each add or update passes its EventContext along, so getRemoteEvents can skip changes that
     * this client made itself.
     */
    val itemAdded: PublishRelay<Pair<EventContext, Map.Item>> = PublishRelay.create()
    val itemUpdated: PublishRelay<Pair<EventContext, Map.Item>> = PublishRelay.create()
    val itemRemoved: PublishRelay<Pair<EventContext, String>> = PublishRelay.create()

    override fun onOpened(map: Map) {
        mapOpened.accept(map)
    }

    override fun onCollectionRemoved(context: EventContext) {
        mapRemoved.accept(context)
    }

    override fun onErrorOccurred(error: ErrorInfo) {
        Log.d(TAG, "Error occurred $error");
        errorOccurred.accept(error)
    }

    override fun onItemAdded(context: EventContext, itemSnapshot: Map.Item) {
        Log.d(TAG, "Item added, Key: ${itemSnapshot.key}");
        itemAdded.accept(Pair(context, itemSnapshot))
    }

    /**
     * The previous snapshot is not forwarded; only the new item reaches itemUpdated.
     */
    override fun onItemUpdated(
        context: EventContext,
        itemSnapshot: Map.Item,
        prevItemSnapshot: JSONObject?
    ) {
        Log.d(TAG, "Item updated, Key: ${itemSnapshot.key}");
        itemUpdated.accept(Pair(context, itemSnapshot))
    }

    /**
     * Only the key is forwarded, so a removal carries no item data.
     */
    override fun onItemRemoved(
        context: EventContext,
        itemKey: String,
        prevDataSnapshot: JSONObject?
    ) {
        Log.d(TAG, "Item removed, Key: $itemKey");
        itemRemoved.accept(Pair(context, itemKey))
    }
}
