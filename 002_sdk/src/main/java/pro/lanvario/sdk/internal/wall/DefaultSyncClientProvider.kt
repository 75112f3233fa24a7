/*
 * Implements SyncProvider on the Twilio Sync SDK by forwarding each call to the matching
 * SyncClient, Map or MapPaginator method, with results returned through the given listeners. The
 * caller creates a client first, then opens the room's wall map with it, then pages through,
 * writes or removes items. Neither the client nor the map is stored here, so each later call needs
 * them passed back in. Wall items are kept as an encoded string under the "wall_item" key of each
 * map item's JSON data.
 */
package pro.lanvario.sdk.internal.wall

import android.content.Context
import android.util.Log
import com.twilio.sync.Map
import com.twilio.sync.MapObserver
import com.twilio.sync.MapPaginator
import com.twilio.sync.Options
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import org.json.JSONObject
import pro.lanvario.model.proto.WallItem

internal class DefaultSyncClientProvider(
    val context: Context,
    val room: String,
    val accessToken: String,
) : SyncProvider {

    override fun createClient(successListener: SuccessListener<SyncClient>) {
        SyncClient.create(context, accessToken, SyncClient.Properties.defaultProperties(), successListener)
    }

    override fun createMap(client: SyncClient, mapObserver: TwilioSyncMapObserver, successListener: SuccessListener<Map>) {
        // Every provider for the same room opens the same map: for example, room "abc" gives
        // "abc:wall".
        val uniqueName = "$room:wall"
        Log.i(TAG, "Creating map with name $uniqueName")
        client.openMap(
            Options().withUniqueName(uniqueName),
            mapObserver as MapObserver,
            successListener
        )
    }

    override fun queryItems(map: Map, successListener: SuccessListener<MapPaginator>) {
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

    override fun decodeWallItem(item: Map.Item): WallItem? {
        // Items with empty data, as setItem writes when encoding fails, decode to null.
        if (!item.data.has("wall_item")) return null
        val wallItem = item.data.getString("wall_item")
        return WallItemCodec.decode(wallItem)
    }

    override fun setItem(map: Map, item: WallItem, successListener: SuccessListener<Map.Item>) {
        val encodedItem = WallItemCodec.encode(item)
        // If encoding returns null, the item is still written under its id, with empty data.
        val data = encodedItem?.let {
            JSONObject().put("wall_item", it)
        } ?: JSONObject()

        map.setItem(
            item.id,
            data,
            successListener
        )
    }

    override fun removeItem(map: Map, itemId: String, successListener: SuccessListener<Void>) {
        map.removeItem(
            itemId,
            successListener
        )
    }

    override fun shutdown(client: SyncClient) = client.shutdown()
}
