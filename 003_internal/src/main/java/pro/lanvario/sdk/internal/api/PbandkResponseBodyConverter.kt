/*
 * Decodes a response body into the message type of the companion it was built with, choosing JSON
 * text or binary protobuf from the response's content type.
 */
package pro.lanvario.sdk.internal.api

import okhttp3.ResponseBody
import pbandk.Message
import pbandk.decodeFromStream
import pbandk.json.decodeFromJsonString
import retrofit2.Converter

/** Retrofit converter to decode protobuf message
 *
 */
internal class PbandkResponseBodyConverter(
    private val messageCompanion: Message.Companion<*>
) : Converter<ResponseBody, Message> {

    override fun convert(value: ResponseBody): Message? {
        // Parameters are dropped, so application/json; charset=utf-8 still matches; a body with no
        // content type gives null and reaches the exception branch.
        val contentTypeWithoutParameters = value.contentType()?.let { "${it.type}/${it.subtype}" }
        return when (contentTypeWithoutParameters) {
            "application/json" -> {
                // use closes the reader, and the stream below, once decoding finishes or throws.
                value.charStream().use { reader ->
                    messageCompanion.decodeFromJsonString(reader.readText(), PbandkConverterFactory.JSON_CONFIG)
                }
            }
            "application/protobuf" -> {
                value.byteStream().use { stream ->
                    messageCompanion.decodeFromStream(stream)
                }
            }
            else -> throw IllegalStateException(
                "pbandk can't handle response body with content type $contentTypeWithoutParameters"
            )
        }
    }
}
