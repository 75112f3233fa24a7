/*
 * Carries out each SyncProvider step with the Sync SDK for one named map. It creates a client,
 * opens the map by unique name, pages through the map's entries, and converts each entry to and
 * from a JSON field "wall_item" holding the codec's string. It also sets or removes entries under
 * the item id and shuts the client down. Results arrive through the listeners passed in, so each
 * step needs what an earlier one delivered: a client to open the map, and a map to query or write.
 */
package pro.lanvario.sdk.internal.wall

import android.content.Context
import android.util.Log
import com.twilio.sync.Map
import com.twilio.sync.MapPaginator
import com.twilio.sync.Options
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import org.json.JSONObject
import pbandk.Message
import pro.lanvario.sdk.internal.logging.LanvarioLog

abstract class SyncClientProvider<T : Message>(
    val context: Context,
    private val accessToken: String,
    private val wallItemCodec: WallItemCodec<T>,
    private val wallName: String
) : SyncProvider<T> {

    override fun createClient(
        successListener: SuccessListener<SyncClient>
    ) {
        LanvarioLog.logInfo(TAG, "Connecting to wall: $wallName")
        SyncClient.create(
            context,
            accessToken,
            SyncClient.Properties.defaultProperties(),
            successListener
        )
    }

    protected abstract fun getId(item: T): String

    override fun createMap(
        client: SyncClient,
        mapObserver: TwilioSyncMapObserver,
        successListener: SuccessListener<Map>
    ) {
        Log.i(TAG, "Creating map with name $wallName")
        client.openMap(
            Options().withUniqueName(wallName),
            mapObserver,
            successListener
        )
    }

    override fun queryItems(
        map: Map,
        successListener: SuccessListener<MapPaginator>
    ) {
        // Each page holds up to 100 entries; further pages are fetched with requestNextPage.
        map.queryItems(
            map.queryOptions().withPageSize(100),
            successListener
        )
    }

    override fun getItemsFromPage(page: MapPaginator): ArrayList<Map.Item> = page.items!!

    override fun hasNextPage(page: MapPaginator): Boolean = page.hasNextPage()

    override fun requestNextPage(page: MapPaginator, listener: MapPaginator.Listener) {
        page.requestNextPage(listener)
    }

    override fun decodeWallItem(item: Map.Item): T? {
        // Entries without the "wall_item" field decode to null rather than reaching getString,
        // which would throw.
        if (!item.data.has("wall_item")) return null
        val string = item.data.getString("wall_item")
        return wallItemCodec.decode(string)
    }

    override fun setItem(map: Map, item: T, successListener: SuccessListener<Map.Item>) {
        val str = wallItemCodec.encode(item)
        // If the codec returns null, an empty object is still written under the id, and
        // decodeWallItem later reads it back as null.
        val json = if (str != null) JSONObject().put("wall_item", str) else JSONObject()
        map.setItem(getId(item), json, successListener)
    }

    override fun removeItem(map: Map, itemId: String, successListener: SuccessListener<Void>) {
        map.removeItem(itemId, successListener)
    }

    override fun shutdown(client: SyncClient) {
        client.shutdown()
    }
}
