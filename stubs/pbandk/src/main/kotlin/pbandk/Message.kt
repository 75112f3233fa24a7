// Stand-in for the pbandk protobuf runtime (pbandk is not served here): the part of its API that the
// SDK calls. Messages are Kotlin data classes; a message's fields are its primary constructor's
// parameters, numbered 1, 2, 3, … in declaration order, and a oneof field's cases are numbered
// 1000 * (field number) + 1, 2, … in the order of the cases' names.
package pbandk

import java.io.InputStream
import java.nio.ByteBuffer

interface Message {
    /** The companion object of a generated message class. */
    interface Companion<T : Message>

    /** A generated enum: a sealed class with one object per value and an UNRECOGNIZED class. */
    interface Enum {
        val value: Int
        val name: String?

        interface Companion<T : Enum> {
            fun fromValue(value: Int): T
            fun fromName(name: String): T
        }
    }

    /** One case of a oneof field, holding that case's value. */
    abstract class OneOf<V>(val value: V) {
        override fun equals(other: Any?) = other != null && other::class == this::class && (other as OneOf<*>).value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "${this::class.simpleName}($value)"
    }
}

/** Merges two messages: the fields that [other] sets replace this one's; nested messages merge. */
@Suppress("UNCHECKED_CAST")
operator fun <T : Message> T?.plus(other: T?): T? = when {
    this == null -> other
    other == null -> this
    else -> MessageSchema.of(this::class).merge(this, other) as T
}

fun <T : Message> T.encodeToByteArray(): ByteArray = ProtoWriter().also { it.writeMessage(this) }.toByteArray()

@Suppress("UNCHECKED_CAST")
fun <T : Message> Message.Companion<T>.decodeFromByteArray(arr: ByteArray): T =
    ProtoReader(arr, 0, arr.size).readMessage(MessageSchema.ofCompanion(this)) as T

fun <T : Message> Message.Companion<T>.decodeFromStream(stream: InputStream, expectedSize: Int = -1): T =
    decodeFromByteArray(stream.readBytes())

fun <T : Message> Message.Companion<T>.decodeFromByteBuffer(buffer: ByteBuffer): T {
    val bytes = ByteArray(buffer.remaining())
    buffer.duplicate().get(bytes)
    return decodeFromByteArray(bytes)
}

/** A protobuf `bytes` value, compared by content. */
class ByteArr(val array: ByteArray) {
    override fun equals(other: Any?) = other is ByteArr && array.contentEquals(other.array)
    override fun hashCode() = array.contentHashCode()
    override fun toString() = "ByteArr(${array.contentToString()})"

    companion object {
        val empty = ByteArr(ByteArray(0))
    }
}
