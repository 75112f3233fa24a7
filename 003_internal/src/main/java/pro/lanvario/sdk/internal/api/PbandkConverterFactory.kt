/*
 * Lets Retrofit encode and decode pbandk messages. For a Type that is a plain Class implementing
 * Message it returns converters; otherwise it returns null so Retrofit asks the next factory.
 * Requests choose JSON or binary through the @Json parameter annotation, while responses get one
 * converter that picks the format from each body's content type.
 */
package pro.lanvario.sdk.internal.api

import java.lang.reflect.Type
import kotlin.reflect.full.companionObjectInstance
import okhttp3.RequestBody
import okhttp3.ResponseBody
import pbandk.Message
import pbandk.json.JsonConfig
import retrofit2.Converter
import retrofit2.Retrofit

/**Retrofit [Converter.Factory] for encoding and decoding pbandk protobuf messages
 *
 */
class PbandkConverterFactory : Converter.Factory() {

    private val binaryRequestBodyConverter = PbandkBinaryRequestBodyConverter()
    private val jsonRequestBodyConverter = PbandkJsonRequestBodyConverter()

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // Generic types such as List<Foo> are not a Class, so they fall through to null.
        val pbandkMessageClass = type as? Class<*> ?: return null
        return if (Message::class.java.isAssignableFrom(pbandkMessageClass)) {
            // Decoding goes through the generated companion, so a Message class without a
            // Message.Companion companion is declined.
            val messageCompanion =
                pbandkMessageClass.kotlin.companionObjectInstance as? Message.Companion<*>
                    ?: return null
            PbandkResponseBodyConverter(messageCompanion)
        } else {
            null
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        val pbandkMessageClass = type as? Class<*> ?: return null
        return if (Message::class.java.isAssignableFrom(pbandkMessageClass)) {
            when {
                // Only the parameter's own annotations are checked; a method-level @Json has no
                // effect.
                parameterAnnotations.filterIsInstance<Json>().isNotEmpty() -> jsonRequestBodyConverter
                else -> binaryRequestBodyConverter
            }
        } else {
            null
        }
    }

    companion object {
        /**
         * Shared by the JSON request and response converters, so both sides use the same settings.
         */
        internal val JSON_CONFIG = JsonConfig(
            encodeDefaults = true,
            ignoreEnums = true
        )
    }
}
