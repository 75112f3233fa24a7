// Stand-in for the pbandk protobuf runtime: the proto3 JSON mapping (field names in lowerCamelCase
// as the Kotlin properties are named, 64-bit integers as strings, bytes in Base64, enums by name,
// a oneof by the name of its case), written and read with Gson.
package pbandk.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.Base64
import pbandk.ByteArr
import pbandk.Field
import pbandk.Kind
import pbandk.Message
import pbandk.MessageSchema

data class JsonConfig(
    val outputProtoFieldNames: Boolean = false,
    val outputDefaultValues: Boolean = false,
    val compactOutput: Boolean = false,
    val ignoreUnknownFieldsInInput: Boolean = false,
    /** Writes fields that hold their default value too. */
    val encodeDefaults: Boolean = false,
    /** Reads an enum name that the enum does not know as the enum's default instead of failing. */
    val ignoreEnums: Boolean = false
) {
    companion object {
        val DEFAULT = JsonConfig()
    }
}

fun <T : Message> T.encodeToJsonString(jsonConfig: JsonConfig = JsonConfig.DEFAULT): String {
    val json = JsonWriter(jsonConfig).message(this)
    return if (jsonConfig.compactOutput) json.toString()
    else com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(json)
}

@Suppress("UNCHECKED_CAST")
fun <T : Message> Message.Companion<T>.decodeFromJsonString(data: String, jsonConfig: JsonConfig = JsonConfig.DEFAULT): T =
    JsonReader(jsonConfig).message(MessageSchema.ofCompanion(this), JsonParser.parseString(data).asJsonObject) as T

private class JsonWriter(private val config: JsonConfig) {
    private val defaults = config.encodeDefaults || config.outputDefaultValues

    fun message(message: Any): JsonObject {
        val json = JsonObject()
        for (field in MessageSchema.of(message::class).fields) {
            val value = field.get(message)
            when (val kind = field.kind) {
                is Kind.OneOfKind -> if (value != null) {
                    val case = kind.cases.first { it.klass == value::class }
                    json.add(case.jsonName, value(case.kind, (value as Message.OneOf<*>).value))
                }
                else -> if (value != null && (defaults || !MessageSchema.isDefault(kind, value))) {
                    // The key is always field.name, because outputProtoFieldNames is never read
                    // here. In pbandk, setting it to true writes the .proto field names instead.
                    json.add(field.name, value(kind, value))
                }
            }
        }
        return json
    }

    private fun value(kind: Kind, value: Any?): JsonElement = when (kind) {
        Kind.Int32, Kind.Float32, Kind.Float64 -> JsonPrimitive(value as Number)
        Kind.Int64 -> JsonPrimitive(value.toString())
        Kind.UInt32 -> JsonPrimitive((value as UInt).toLong())
        Kind.Bool -> JsonPrimitive(value as Boolean)
        Kind.Str -> JsonPrimitive(value as String)
        Kind.Bytes -> JsonPrimitive(Base64.getEncoder().encodeToString((value as ByteArr).array))
        is Kind.EnumKind -> (value as Message.Enum).name?.let { JsonPrimitive(it) } ?: JsonPrimitive(value.value)
        is Kind.MessageKind -> message(value!!)
        is Kind.Repeated -> JsonArray().also { array -> (value as List<*>).forEach { array.add(value(kind.element, it)) } }
        is Kind.MapKind -> JsonObject().also { obj ->
            (value as Map<*, *>).forEach { (k, v) -> obj.add(k.toString(), value(kind.value, v)) }
        }
        is Kind.OneOfKind -> throw IllegalStateException("pbandk: nested oneof")
    }
}

private class JsonReader(private val config: JsonConfig) {

    fun message(schema: MessageSchema, json: JsonObject): Any {
        val values = LinkedHashMap<Field, Any?>()
        for ((name, element) in json.entrySet()) {
            val (field, case) = schema.fieldForJsonName(name)
                ?: if (config.ignoreUnknownFieldsInInput) continue
                else throw IllegalArgumentException("pbandk: unknown field $name in ${schema.klass.simpleName}")
            if (element is JsonNull) continue
            values[field] = if (case != null) case.create(value(case.kind, element)) else value(field.kind, element)
        }
        return schema.create(values)
    }

    private fun value(kind: Kind, element: JsonElement): Any? = when (kind) {
        Kind.Int32 -> element.asInt
        Kind.Int64 -> element.asString.toLong()
        Kind.UInt32 -> element.asLong.toUInt()
        Kind.Bool -> element.asBoolean
        Kind.Float32 -> element.asFloat
        Kind.Float64 -> element.asDouble
        Kind.Str -> element.asString
        Kind.Bytes -> ByteArr(Base64.getDecoder().decode(element.asString))
        is Kind.EnumKind -> {
            val primitive = element.asJsonPrimitive
            when {
                primitive.isNumber -> kind.companion.fromValue(primitive.asInt)
                config.ignoreEnums -> runCatching { kind.companion.fromName(primitive.asString) }
                    .getOrElse { kind.companion.fromValue(0) }
                else -> kind.companion.fromName(primitive.asString)
            }
        }
        is Kind.MessageKind -> message(kind.schema, element.asJsonObject)
        is Kind.Repeated -> element.asJsonArray.map { value(kind.element, it) }
        is Kind.MapKind -> element.asJsonObject.entrySet().associate { (k, v) ->
            mapKey(kind.key, k) to value(kind.value, v)
        }
        is Kind.OneOfKind -> throw IllegalStateException("pbandk: nested oneof")
    }

    private fun mapKey(kind: Kind, key: String): Any = when (kind) {
        Kind.Int32 -> key.toInt()
        Kind.Int64 -> key.toLong()
        Kind.Bool -> key.toBoolean()
        else -> key
    }
}
