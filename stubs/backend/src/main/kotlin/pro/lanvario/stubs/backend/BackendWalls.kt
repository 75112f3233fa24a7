// Stand-in for the Lanvario REST backend: its writes to the room and user walls (Twilio Sync maps).
package pro.lanvario.stubs.backend

import android.content.Context
import com.twilio.sync.ErrorInfo
import com.twilio.sync.Map
import com.twilio.sync.Options
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import java.util.Base64
import org.json.JSONObject
import pbandk.Message
import pbandk.encodeToByteArray
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.user.UserWallItem
import pro.lanvario.model.proto.WallItem

/**
 * Mirrors each Room and RoomInvitation that a request changed onto the walls, as the real backend
 * does, through its own [SyncClient] of the Twilio Sync stand-in (maps are shared per application):
 * the `Room` item (participants, status) to the room wall `<roomSid>:wall`, a `RoomInvitation` item
 * to the room wall and to the invitee's user wall `user:<userSid>:wall`. Item data is the SDK's wall
 * encoding, `{"wall_item": base64(protobuf)}`; each item carries the time of writing, as the SDK's own
 * wall items do.
 * ```
 * backend.writeWalls(application)
 * ```
 */
fun LanvarioBackend.writeWalls(context: Context) {
    SyncClient.create(context, "lanvario-backend", SyncClient.Properties.defaultProperties(), object : SuccessListener<SyncClient>() {
        override fun onSuccess(result: SyncClient) {
            onChange { change -> BackendWalls.write(result, change) }
        }

        override fun onError(errorInfo: ErrorInfo) = throw IllegalStateException("No Sync client for the walls: $errorInfo")
    })
}

internal object BackendWalls {
    fun write(client: SyncClient, change: Message) {
        val now = System.currentTimeMillis().let { Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000) }
        when (change) {
            is Room -> set(client, "${change.sid}:wall", change.sid, WallItem(id = change.sid, createdAt = now, type = WallItem.Type.Room(change)))
            is RoomInvitation -> {
                set(client, "${change.roomSid}:wall", change.sid, WallItem(id = change.sid, createdAt = now, type = WallItem.Type.RoomInvitation(change)))
                set(client, "user:${change.toUserSid}:wall", change.sid,
                    UserWallItem(id = change.sid, clientCreatedAt = now, type = UserWallItem.Type.RoomInvitation(change)))
            }
        }
    }

    private fun set(client: SyncClient, mapName: String, id: String, item: Message) {
        val data = JSONObject().put("wall_item", Base64.getEncoder().encodeToString(item.encodeToByteArray()))
        client.openMap(Options().withUniqueName(mapName), null, object : SuccessListener<Map>() {
            override fun onSuccess(result: Map) = result.setItem(id, data, null)
        })
    }
}
