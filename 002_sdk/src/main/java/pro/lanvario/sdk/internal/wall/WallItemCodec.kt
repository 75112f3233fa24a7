/*
 * Converts protobuf wall messages to Base64 text and back, returning null instead of throwing on
 * failure.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Base64
import android.util.Log
import com.google.protobuf.InvalidProtocolBufferException
import pbandk.Message
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pro.lanvario.sdk.internal.logging.LanvarioLog
import kotlin.text.Charsets

class WallItemCodec<T: Message>(private val messageCompanion: Message.Companion<T>) {
    private val TAG = WallItemCodec::class.java.simpleName

    /**
     * Encodes to protobuf binary, then to Base64 with NO_WRAP, so the text has no line breaks; any
     * exception is logged and gives null.
     */
    fun encode(item: T): String? {
        return try {
            val binaryData = item.encodeToByteArray()
            String(Base64.encode(binaryData, android.util.Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            LanvarioLog.logError(TAG, "Error serializing WallItem: $item... returning empty object", e)
            null
        }
    }

    /**
     * Tries the text as given first. Only if that fails and the text contains CR or LF are these
     * stripped for one more attempt. Text without line breaks that fails once returns null
     * straight away.
     */
    fun decode(data: String): T? {
        return decodeData(data)
            ?: run {
                val normalizedData = data.replace("\n", "").replace("\r", "")
                if (normalizedData != data) {
                    LanvarioLog.logWarn(TAG, "Encoded WallItem contains line breaks, but should not. Removed them.")
                    decodeData(normalizedData)
                } else {
                    null
                }
            }
    }

    /**
     * Decodes Base64, then parses the protobuf; the three catches differ only in the logged
     * message, and each returns null.
     */
    private fun decodeData(data: String): T? {
        Log.d(TAG, "Decoding: $data")
        return try {
            val binaryData = android.util.Base64.decode(data, Base64.DEFAULT)
            messageCompanion.decodeFromByteArray(binaryData)
        } catch (e: IllegalArgumentException) {
            LanvarioLog.logError(TAG, "Invalid data for WallItem: $data... returning null", e)
            null
        } catch (e: InvalidProtocolBufferException) {
            LanvarioLog.logError(TAG, "Error deserializing WallItem data: $data... returning null", e)
            null
        } catch (e: Exception) {
            LanvarioLog.logError(TAG, "Error decoding Wallitem data: $data... returning null", e)
            null
        }
    }
}
