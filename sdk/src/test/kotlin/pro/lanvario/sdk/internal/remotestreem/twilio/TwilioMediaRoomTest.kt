package pro.lanvario.sdk.internal.remotestreem.twilio

import android.os.Looper
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.lanvario.sdk.internal.remotestreem.MediaRoom

/**
 * Two participants in one process, each with its own TwilioMediaRoom on the same room sid, through
 * the Twilio Video stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TwilioMediaRoomTest {
    private val rooms = mutableListOf<TwilioMediaRoom>()

    private fun mediaRoom(token: String) =
        TwilioMediaRoom(RuntimeEnvironment.getApplication(), "RM1", token).also { rooms += it }

    /** Runs the Video callbacks, which the stand-in posts to the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = rooms.forEach { it.disconnect() }

    @Test
    fun `each participant gets the other's audio and data tracks, data messages and mute changes`() {
        val customer = mediaRoom("token-customer")
        val pro = mediaRoom("token-pro")
        val customerStates = customer.state.test()
        val proAudio = pro.trackProvider.remoteAudioTracks.test()
        val proMessages = pro.trackProvider.remoteDataTracks.switchMap { it.messages }.test()

        customer.connect()
        pro.connect()
        idle()
        customerStates.assertValuesOnly(MediaRoom.State.DISCONNECTED, MediaRoom.State.CONNECTED)

        // Tracks published after connecting reach the participant who is already there.
        val customerAudio = customer.trackProvider.publishAudioTrack()
        val customerData = customer.trackProvider.publishDataTrack()
        idle()
        assertEquals(true, proAudio.values().last().playbackEnabled)

        customerData.send(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
        idle()
        assertEquals(listOf(1, 2, 3), proMessages.values().single().let { buffer ->
            ByteArray(buffer.remaining()).also { buffer.get(it) }.map { it.toInt() }
        })

        // The audio track starts inactive; turning the microphone on and off is heard as an
        // enabled and a disabled remote track.
        customerAudio.active = true
        idle()
        assertEquals(true, proAudio.values().last().playbackEnabled)
        customerAudio.active = false
        idle()
        assertEquals(false, proAudio.values().last().playbackEnabled)
    }

    @Test
    fun `tracks published before connecting are published once connected`() {
        val customer = mediaRoom("token-customer")
        val pro = mediaRoom("token-pro")
        val proMessages = pro.trackProvider.remoteDataTracks.switchMap { it.messages }.test()
        pro.connect()
        val customerData = customer.trackProvider.publishDataTrack()
        customer.connect()
        idle()

        customerData.send(ByteBuffer.wrap(byteArrayOf(7)))
        idle()
        assertEquals(1, proMessages.values().size)
    }
}
