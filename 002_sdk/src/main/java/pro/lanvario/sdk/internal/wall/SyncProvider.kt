/*
 * Splits every Sync map operation into its own call. A wall sync can then open a client and map,
 * page through existing entries, decode them, and write or remove entries without calling the SDK
 * itself. Each asynchronous result comes back through a success listener.
 */
package pro.lanvario.sdk.internal.wall

import com.twilio.sync.Map
import com.twilio.sync.MapPaginator
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient

interface SyncProvider<T> {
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
    fun decodeWallItem(item: Map.Item): T?
    fun setItem(map: Map, item: T, successListener: SuccessListener<Map.Item>)
    fun removeItem(map: Map, itemId: String, successListener: SuccessListener<Void>)
    fun shutdown(client: SyncClient)
}
