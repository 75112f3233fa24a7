/*
 * Converts wall items to and from single-line Base64 text over their protobuf bytes. Both
 * directions log any failure and return null instead of throwing.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Base64
import android.util.Log
import com.google.protobuf.InvalidProtocolBufferException
import pro.lanvario.model.proto.WallItem

class WallItemCodec {

    companion object {
        private val TAG = WallItemCodec::class.java.simpleName

        fun encode(item: WallItem): String? = try {
            val binaryData = item.protoMarshal()
            // NO_WRAP keeps the output on one line with no line breaks.
            val encodedBinaryData = Base64.encode(binaryData, Base64.NO_WRAP)
            String(encodedBinaryData)
        } catch (e: Exception) {
            Log.e(TAG, "Error serializing WallItem: $item... returning empty object", e)
            null
        }

        fun decode(data: String): WallItem? {
            // The stripped copy is decoded only if the first attempt returned null and removing \n
            // and \r actually changed the string; otherwise null is returned with no retry.
            return decodeData(data)
                ?: // Retry with line breaks removed, if the data contained any
                data.replace("\n", "").replace("\r", "").takeIf { it != data }?.also {
                    Log.w(TAG, "Encoded WallItem contains line breaks, but should not. Removed them.")
                }?.let { decodeData(it) }
        }

        private fun decodeData(data: String): WallItem? {
            Log.d(TAG, "Decoding: $data")

            return try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // first catch below handles.
                val dataBytes = Base64.decode(data, Base64.DEFAULT)

                WallItem.protoUnmarshal(dataBytes)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Invalid data for WallItem: $data... returning null", e)
                null
            } catch (e: InvalidProtocolBufferException) {
                Log.e(TAG, "Error deserializing WallItem data: $data... returning null", e)
                null
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding Wallitem data: $data... returning null", e)
                null
            }
        }
    }
}
