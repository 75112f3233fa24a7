package pro.lanvario.sdk.internal.wall

import android.os.Looper
import com.twilio.sync.Options
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.lanvario.model.proto.WallItem

/**
 * Two participants' room walls kept in sync through the Twilio Sync stand-in: each wall opens the
 * map "<roomSid>:wall" with its own client.
 */
@RunWith(RobolectricTestRunner::class)
class RoomWallSyncTest {
    private val walls = mutableListOf<RoomWall>()

    /**
     * Schedulers.trampoline makes any work TwilioRoomWallSync schedules on it run on the calling
     * test thread.
     */
    private fun roomWall(roomSid: String, token: String) = RoomWall(
        TwilioRoomWallSync(
            RoomSyncClientProvider(RuntimeEnvironment.getApplication(), roomSid, token),
            Schedulers.trampoline()
        )
    ).also { walls += it }

    /** Runs the Sync callbacks, which the stand-in posts to the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The id depends only on the user sid, so a heartbeat with a new count replaces the same
     * entry, as the update of "heartbeat:US1" from count 0 to 1 shows.
     */
    private fun heartbeat(userSid: String, count: Int) = WallItem(
        id = "heartbeat:$userSid",
        ownerUserId = userSid,
        ownerDeviceId = "DV-$userSid",
        type = WallItem.Type.Heartbeat(WallItem.Heartbeat(count = count))
    )

    /**
     * The id joins user sid and device id, e.g. "US2:DV-US2" for US2.
     */
    private fun user(userSid: String, name: String) = WallItem(
        id = "$userSid:DV-$userSid",
        ownerUserId = userSid,
        ownerDeviceId = "DV-$userSid",
        type = WallItem.Type.User(WallItem.User(displayName = name))
    )

    /**
     * toList waits for currentItems to complete, so this snapshot expects a finite stream.
     */
    private fun RoomWall.items() = currentItems.toList().blockingGet().associateBy { it.id }

    @After
    fun tearDown() = walls.forEach { it.disconnect() }

    @Test
    fun `a wall that connects later gets the existing items, then both walls see each other's changes`() {
        val first = roomWall("RM1", "token-1")
        idle()
        first.add(heartbeat("US1", 0))
        idle()

        val second = roomWall("RM1", "token-2")
        // Subscribing before idle() catches the Existing event sent when the wall loads the map.
        val secondEvents = second.currentAndFutureEvents.test()
        idle()
        assertEquals(mapOf("heartbeat:US1" to heartbeat("US1", 0)), second.items())
        assertEquals(heartbeat("US1", 0), (secondEvents.values().single() as WallItemEvent.Existing).item)

        second.add(user("US2", "Bob"))
        first.update(heartbeat("US1", 1))
        idle()
        assertEquals(setOf("heartbeat:US1", "US2:DV-US2"), first.items().keys)
        assertEquals(user("US2", "Bob"), first.items()["US2:DV-US2"])
        assertEquals(heartbeat("US1", 1), second.items()["heartbeat:US1"])

        first.remove("US2:DV-US2")
        idle()
        assertEquals(setOf("heartbeat:US1"), second.items().keys)
        // One event per change, in order: Existing for the earlier heartbeat, Added for Bob,
        // Updated for count 1, Removed for Bob.
        assertEquals(
            listOf("Existing", "Added", "Updated", "Removed"),
            secondEvents.values().map { it::class.java.simpleName }
        )
        // The Removed event carries the item's last value, not just its id.
        assertEquals(user("US2", "Bob"), secondEvents.values().last().item)
    }

    @Test
    fun `an empty item on the wall, as a failed encoding leaves it, does not stop the other items or later changes`() {
        val first = roomWall("RM1", "token-1")
        idle()
        first.add(heartbeat("US1", 0))
        // Another client writes an empty object, what setItem stores when an item fails to encode.
        SyncClient.create(RuntimeEnvironment.getApplication(), "token-3", SyncClient.Properties.defaultProperties(), object : SuccessListener<SyncClient>() {
            override fun onSuccess(result: SyncClient) = result.openMap(Options().withUniqueName("RM1:wall"), null, object : SuccessListener<com.twilio.sync.Map>() {
                override fun onSuccess(result: com.twilio.sync.Map) = result.setItem("US3:DV-US3", JSONObject(), null)
            })
        })
        // This idle() stores the empty entry before the second wall opens, so its first load
        // includes it.
        idle()

        val second = roomWall("RM1", "token-2")
        idle()
        // Only the heartbeat is present; the empty US3 entry yields no item.
        assertEquals(mapOf("heartbeat:US1" to heartbeat("US1", 0)), second.items())
        first.add(user("US1", "Ada"))
        idle()
        // A change made after the empty entry still arrives.
        assertEquals(setOf("heartbeat:US1", "US1:DV-US1"), second.items().keys)
    }

    @Test
    fun `walls of other rooms do not share items`() {
        val first = roomWall("RM1", "token-1")
        val other = roomWall("RM2", "token-2")
        idle()
        first.add(heartbeat("US1", 0))
        idle()
        // RM2 opens the map "RM2:wall", so nothing from "RM1:wall" reaches it.
        assertEquals(emptyMap<String, WallItem>(), other.items())
    }
}
