package pro.lanvario.sdk.internal.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import pbandk.Message
import pbandk.json.encodeToJsonString
import retrofit2.Converter

/** Retrofit converter to encode protobuf messages as request body in JSON format
 * Message content type will be: "application/json"
 */
internal class PbandkJsonRequestBodyConverter : Converter<Message, RequestBody> {
    override fun convert(value: Message): RequestBody? {
        // Uses the factory's shared JSON_CONFIG, so requests keep default-valued fields and match
        // the settings used for decoding.
        return value.encodeToJsonString(PbandkConverterFactory.JSON_CONFIG)
            .toRequestBody("application/json".toMediaType())
    }
}
