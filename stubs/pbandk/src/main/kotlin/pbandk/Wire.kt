// Stand-in for the pbandk protobuf runtime: the protobuf binary wire format (varint, 64-bit,
// length-delimited and 32-bit records).
package pbandk

import java.io.ByteArrayOutputStream

private const val VARINT = 0
private const val FIXED64 = 1
private const val LENGTH = 2
private const val FIXED32 = 5

internal class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun toByteArray(): ByteArray = out.toByteArray()

    fun writeMessage(message: Any) {
        val schema = MessageSchema.of(message::class)
        for (field in schema.fields) {
            val value = field.get(message) ?: continue
            // Repeated fields go out as one tagged record per element and are never packed. Proto3
            // packs repeated numeric fields by default, and pbandk writes them that way. A reader
            // that follows the wire format accepts both forms.
            when (val kind = field.kind) {
                is Kind.OneOfKind -> {
                    val case = kind.cases.first { it.klass == value::class }
                    writeField(case.number, case.kind, (value as Message.OneOf<*>).value)
                }
                is Kind.Repeated -> (value as List<*>).forEach { writeField(field.number, kind.element, it) }
                is Kind.MapKind -> (value as Map<*, *>).forEach { (k, v) ->
                    val entry = ProtoWriter()
                    entry.writeField(1, kind.key, k)
                    entry.writeField(2, kind.value, v)
                    writeTag(field.number, LENGTH)
                    writeBytes(entry.toByteArray())
                }
                is Kind.MessageKind -> writeField(field.number, kind, value)
                else -> if (!MessageSchema.isDefault(kind, value)) writeField(field.number, kind, value)
            }
        }
    }

    private fun writeField(number: Int, kind: Kind, value: Any?) {
        when (kind) {
            Kind.Int32 -> { writeTag(number, VARINT); writeVarint((value as Int).toLong()) }
            Kind.Int64 -> { writeTag(number, VARINT); writeVarint(value as Long) }
            Kind.UInt32 -> { writeTag(number, VARINT); writeVarint((value as UInt).toLong()) }
            Kind.Bool -> { writeTag(number, VARINT); writeVarint(if (value as Boolean) 1 else 0) }
            Kind.Float32 -> { writeTag(number, FIXED32); writeFixed((value as Float).toRawBits().toLong(), 4) }
            Kind.Float64 -> { writeTag(number, FIXED64); writeFixed((value as Double).toRawBits(), 8) }
            Kind.Str -> { writeTag(number, LENGTH); writeBytes((value as String).toByteArray(Charsets.UTF_8)) }
            Kind.Bytes -> { writeTag(number, LENGTH); writeBytes((value as ByteArr).array) }
            is Kind.EnumKind -> { writeTag(number, VARINT); writeVarint((value as Message.Enum).value.toLong()) }
            is Kind.MessageKind -> {
                writeTag(number, LENGTH)
                writeBytes(ProtoWriter().also { it.writeMessage(value!!) }.toByteArray())
            }
            else -> throw IllegalStateException("pbandk: nested $kind")
        }
    }

    private fun writeTag(number: Int, wireType: Int) = writeVarint(((number shl 3) or wireType).toLong())

    private fun writeVarint(value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    private fun writeFixed(value: Long, bytes: Int) {
        for (i in 0 until bytes) out.write((value ushr (8 * i)).toInt() and 0xFF)
    }

    private fun writeBytes(bytes: ByteArray) {
        writeVarint(bytes.size.toLong())
        out.write(bytes)
    }
}

internal class ProtoReader(private val buf: ByteArray, private var pos: Int, private val end: Int) {

    fun readMessage(schema: MessageSchema): Any {
        val values = LinkedHashMap<Field, Any?>()
        while (pos < end) {
            val tag = readVarint().toInt()
            val number = tag ushr 3
            val wireType = tag and 7
            // A field number the schema does not know is skipped and its bytes are dropped, so it
            // is lost on a decode and re-encode. pbandk keeps such fields in the message's
            // unknownFields and writes them back out.
            val (field, case) = schema.fieldForNumber(number) ?: run { skip(wireType); null } ?: continue
            when (val kind = field.kind) {
                is Kind.OneOfKind -> values[field] = case!!.create(readValue(case.kind, wireType))
                is Kind.Repeated -> {
                    @Suppress("UNCHECKED_CAST")
                    val list = values.getOrPut(field) { ArrayList<Any?>() } as MutableList<Any?>
                    if (wireType == LENGTH && kind.element.packable) {
                        val length = readVarint().toInt()
                        val packed = ProtoReader(buf, pos, pos + length)
                        val elementWireType = when (kind.element) {
                            Kind.Float32 -> FIXED32
                            Kind.Float64 -> FIXED64
                            else -> VARINT
                        }
                        while (packed.pos < packed.end) list.add(packed.readValue(kind.element, elementWireType))
                        pos += length
                    } else {
                        list.add(readValue(kind.element, wireType))
                    }
                }
                is Kind.MapKind -> {
                    @Suppress("UNCHECKED_CAST")
                    val map = values.getOrPut(field) { LinkedHashMap<Any?, Any?>() } as MutableMap<Any?, Any?>
                    val length = readVarint().toInt()
                    val entry = ProtoReader(buf, pos, pos + length)
                    var key: Any? = defaultOf(kind.key)
                    var value: Any? = defaultOf(kind.value)
                    while (entry.pos < entry.end) {
                        val entryTag = entry.readVarint().toInt()
                        when (entryTag ushr 3) {
                            1 -> key = entry.readValue(kind.key, entryTag and 7)
                            2 -> value = entry.readValue(kind.value, entryTag and 7)
                            else -> entry.skip(entryTag and 7)
                        }
                    }
                    map[key] = value
                    pos += length
                }
                else -> values[field] = readValue(kind, wireType)
            }
        }
        return schema.create(values)
    }

    private fun readValue(kind: Kind, wireType: Int): Any? = when (kind) {
        Kind.Int32 -> readVarint().toInt()
        Kind.Int64 -> readVarint()
        Kind.UInt32 -> readVarint().toUInt()
        Kind.Bool -> readVarint() != 0L
        Kind.Float32 -> Float.fromBits(readFixed(4).toInt())
        Kind.Float64 -> Double.fromBits(readFixed(8))
        Kind.Str -> String(readLengthDelimited(), Charsets.UTF_8)
        Kind.Bytes -> ByteArr(readLengthDelimited())
        is Kind.EnumKind -> kind.companion.fromValue(readVarint().toInt())
        is Kind.MessageKind -> {
            val length = readVarint().toInt()
            ProtoReader(buf, pos, pos + length).readMessage(kind.schema).also { pos += length }
        }
        else -> throw IllegalStateException("pbandk: nested $kind (wire type $wireType)")
    }

    private fun defaultOf(kind: Kind): Any? = when (kind) {
        Kind.Int32 -> 0
        Kind.Int64 -> 0L
        Kind.UInt32 -> 0u
        Kind.Bool -> false
        Kind.Float32 -> 0f
        Kind.Float64 -> 0.0
        Kind.Str -> ""
        Kind.Bytes -> ByteArr.empty
        is Kind.EnumKind -> kind.companion.fromValue(0)
        else -> null
    }

    private fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            if (pos >= end) throw IllegalArgumentException("pbandk: truncated message")
            val b = buf[pos++].toInt()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift >= 64) throw IllegalArgumentException("pbandk: malformed varint")
        }
    }

    private fun readFixed(bytes: Int): Long {
        if (pos + bytes > end) throw IllegalArgumentException("pbandk: truncated message")
        var result = 0L
        for (i in 0 until bytes) result = result or ((buf[pos++].toLong() and 0xFF) shl (8 * i))
        return result
    }

    private fun readLengthDelimited(): ByteArray {
        val length = readVarint().toInt()
        if (length < 0 || pos + length > end) throw IllegalArgumentException("pbandk: truncated message")
        return buf.copyOfRange(pos, pos + length).also { pos += length }
    }

    private fun skip(wireType: Int) {
        when (wireType) {
            VARINT -> readVarint()
            FIXED64 -> readFixed(8)
            LENGTH -> readLengthDelimited()
            FIXED32 -> readFixed(4)
            else -> throw IllegalArgumentException("pbandk: unknown wire type $wireType")
        }
    }
}
