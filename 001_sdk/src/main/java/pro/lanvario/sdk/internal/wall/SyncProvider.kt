/*
 * Puts the callback-based sync operations behind one interface. A client is created first, the map
 * is obtained from that client, and querying, paging, writing and removing items all work on that
 * map. Results arrive through success listeners rather than return values.
 */
package pro.lanvario.sdk.internal.wall

import com.twilio.sync.Map
import com.twilio.sync.MapPaginator
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import pro.lanvario.model.proto.WallItem

interface SyncProvider {
    fun createClient(successListener: SuccessListener<SyncClient>)
    fun createMap(
        client: SyncClient,
        mapObserver: TwilioSyncMapObserver,
        successListener: SuccessListener<Map>
    )
    fun queryItems(map: Map, successListener: SuccessListener<MapPaginator>)

    fun getItemsFromPage(page: MapPaginator): List<Map.Item>
    fun hasNextPage(page: MapPaginator): Boolean
    fun requestNextPage(page: MapPaginator, listener: MapPaginator.Listener)
    fun decodeWallItem(item: Map.Item): WallItem?
    fun setItem(map: Map, item: WallItem, successListener: SuccessListener<Map.Item>)
    fun removeItem(map: Map, itemId: String, successListener: SuccessListener<Void?>)
    fun shutdown(client: SyncClient)
}
