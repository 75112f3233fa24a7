package pro.lanvario.sdk.internal.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import pbandk.Message
import pbandk.encodeToByteArray
import retrofit2.Converter

/** Retrofit converter to encode protobuf messages as request body in binary format
 * Message content type will be: "application/protobuf".
 */
internal class PbandkBinaryRequestBodyConverter : Converter<Message, RequestBody> {
    /**
     * Encodes the whole message to binary protobuf. The result is never null despite the nullable
     * return type.
     */
    override fun convert(value: Message): RequestBody? {
        return value.encodeToByteArray()
            .toRequestBody("application/protobuf".toMediaType())
    }
}
