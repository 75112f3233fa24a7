// Stand-in for the pbandk protobuf runtime: the field layout of a message class, read once by
// reflection from its primary constructor (see Message.kt for the numbering).
package pbandk

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/**
 * Maps each Kotlin constructor parameter type to a wire kind, then builds one cached MessageSchema
 * per message class that finds a field, or a oneof case, by wire number or JSON name, and that
 * builds messages through the primary constructor or merges two of them. All of this is read by
 * Kotlin reflection, unlike pbandk, whose generated classes carry their own field descriptors. A
 * parameter of any type not handled here, or a constructor parameter with no property of the same
 * name, throws IllegalArgumentException.
 */
internal sealed class Kind {
    object Int32 : Kind()
    object Int64 : Kind()
    object UInt32 : Kind()
    object Bool : Kind()
    object Float32 : Kind()
    object Float64 : Kind()
    object Str : Kind()
    object Bytes : Kind()
    class EnumKind(val companion: Message.Enum.Companion<*>) : Kind()
    class MessageKind(val klass: KClass<*>) : Kind() {
        val schema by lazy { MessageSchema.of(klass) }
    }
    class Repeated(val element: Kind) : Kind()
    class MapKind(val key: Kind, val value: Kind) : Kind()
    class OneOfKind(val cases: List<Case>) : Kind()

    /** A scalar that goes on the wire as a varint, fixed32 or fixed64, so may come packed. */
    val packable get() = this is Int32 || this is Int64 || this is UInt32 || this is Bool ||
        this is Float32 || this is Float64 || this is EnumKind

    companion object {
        fun of(type: KType): Kind {
            val klass = type.classifier as KClass<*>
            return when {
                klass == Int::class -> Int32
                klass == Long::class -> Int64
                klass == UInt::class -> UInt32
                klass == Boolean::class -> Bool
                klass == Float::class -> Float32
                klass == Double::class -> Float64
                klass == String::class -> Str
                klass == ByteArr::class -> Bytes
                klass == List::class -> Repeated(of(type.arguments[0].type!!))
                klass == Map::class -> MapKind(of(type.arguments[0].type!!), of(type.arguments[1].type!!))
                klass.isSubclassOf(Message.Enum::class) ->
                    EnumKind(klass.companionObjectInstance as Message.Enum.Companion<*>)
                klass.isSubclassOf(Message.OneOf::class) -> OneOfKind(emptyList())
                klass.isSubclassOf(Message::class) -> MessageKind(klass)
                else -> throw IllegalArgumentException("pbandk: unsupported field type $type")
            }
        }
    }
}

/** One case of a oneof: its class, wire number, JSON name and the kind of its value. */
internal class Case(val klass: KClass<*>, val number: Int, val jsonName: String, val kind: Kind) {
    private val constructor: KFunction<Any> = klass.primaryConstructor!!.also { it.isAccessible = true }
    fun create(value: Any?): Any = constructor.call(value)
}

internal class Field(
    val parameter: KParameter,
    val number: Int,
    val name: String,
    val kind: Kind,
    private val property: KProperty1<Any, *>
) {
    fun get(message: Any): Any? = property.get(message)
}

internal class MessageSchema private constructor(val klass: KClass<*>) {
    private val constructor: KFunction<Any> = klass.primaryConstructor
        ?.also { it.isAccessible = true }
        ?: throw IllegalArgumentException("pbandk: $klass has no primary constructor")

    val fields: List<Field>
    private val byNumber = HashMap<Int, Pair<Field, Case?>>()
    private val byJsonName = HashMap<String, Pair<Field, Case?>>()

    init {
        @Suppress("UNCHECKED_CAST")
        val properties = klass.memberProperties.associateBy { it.name } as Map<String, KProperty1<Any, *>>
        fields = constructor.parameters.mapIndexed { index, parameter ->
            val number = index + 1
            val name = parameter.name!!
            var kind = Kind.of(parameter.type)
            if (kind is Kind.OneOfKind) {
                val sealed = parameter.type.classifier as KClass<*>
                kind = Kind.OneOfKind(sealed.sealedSubclasses.sortedBy { it.simpleName }.mapIndexed { i, case ->
                    val simpleName = case.simpleName!!
                    Case(case, number * 1000 + i + 1, simpleName.replaceFirstChar { it.lowercaseChar() },
                        Kind.of(case.primaryConstructor!!.parameters.single().type))
                })
            }
            val property = properties[name] ?: throw IllegalArgumentException("pbandk: $klass.$name is not a property")
            property.isAccessible = true
            Field(parameter, number, name, kind, property)
        }
        for (field in fields) {
            val kind = field.kind
            if (kind is Kind.OneOfKind) {
                for (case in kind.cases) {
                    byNumber[case.number] = field to case
                    byJsonName[case.jsonName] = field to case
                }
            } else {
                byNumber[field.number] = field to null
                byJsonName[field.name] = field to null
            }
        }
    }

    fun fieldForNumber(number: Int) = byNumber[number]
    fun fieldForJsonName(name: String) = byJsonName[name]

    fun create(values: Map<Field, Any?>): Any =
        constructor.callBy(values.mapKeys { it.key.parameter })

    /** The fields that [other] sets replace this one's; messages merge and lists are joined. */
    fun merge(first: Any, other: Any): Any = create(fields.associateWith { field ->
        val a = field.get(first)
        val b = field.get(other)
        when {
            isDefault(field.kind, b) -> a
            a is Message && b is Message && field.kind is Kind.MessageKind -> field.kind.schema.merge(a, b)
            a is List<*> && b is List<*> -> a + b
            a is Map<*, *> && b is Map<*, *> -> a + b
            else -> b
        }
    })

    companion object {
        private val cache = ConcurrentHashMap<KClass<*>, MessageSchema>()

        fun of(klass: KClass<*>): MessageSchema = cache.getOrPut(klass) { MessageSchema(klass) }

        fun ofCompanion(companion: Message.Companion<*>): MessageSchema =
            of((companion::class.java.enclosingClass
                ?: throw IllegalArgumentException("pbandk: $companion is not a companion object")).kotlin)

        /** proto3 leaves out values equal to their type's default. */
        fun isDefault(kind: Kind, value: Any?): Boolean = when (value) {
            null -> true
            is Int -> value == 0
            is Long -> value == 0L
            is UInt -> value == 0u
            is Boolean -> !value
            is Float -> value == 0f
            is Double -> value == 0.0
            is String -> value.isEmpty()
            is ByteArr -> value.array.isEmpty()
            is Message.Enum -> value.value == 0
            is List<*> -> value.isEmpty()
            is Map<*, *> -> value.isEmpty()
            else -> false
        }
    }
}
