/*
 * Converts between plain Java and Kotlin values and protobuf-generated types. Epoch milliseconds
 * become a Timestamp by way of fromMillis, then normalizedTimestamp, then checkValid. Anything
 * outside the range checked by isValid fails with IllegalArgumentException from require. Bytes,
 * strings, ints and UUIDs are packed into ByteArr, and strings and UUIDs can be read back.
 * Trackable types from both message families map onto the same TrackableType values, and grant
 * responses are copied into token responses.
 */
package pro.lanvario.sdk.internal.extensions

import java.nio.ByteBuffer
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import pbandk.ByteArr
import pbandk.wkt.Timestamp

import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.AuthTokenResponse
import pro.lanvario.sdk.internal.logging.LanvarioLog

const val TIMESTAMP_SECONDS_MIN = -62135596800L
const val TIMESTAMP_SECONDS_MAX = 253402300799L

const val NANOS_PER_SECOND: Long = 1000000000
const val NANOS_PER_MILLISECOND: Long = 1000000
const val NANOS_PER_MICROSECOND: Long = 1000
const val MILLIS_PER_SECOND: Long = 1000
const val MICROS_PER_SECOND: Long = 1000000

fun currentTimestamp() = fromMillis(System.currentTimeMillis())

fun timestamp(milliseconds: Long) = fromMillis(milliseconds)

private fun fromMillis(milliseconds: Long): Timestamp {
    // Division and remainder truncate toward zero, so negative input yields negative nanos that
    // normalization then fixes. For example, -1500 ms gives seconds -1 and nanos -500,000,000,
    // which becomes seconds -2 and nanos 500,000,000, that is -1.5 s.
    return normalizedTimestamp(
            milliseconds / MILLIS_PER_SECOND, (milliseconds % MILLIS_PER_SECOND * NANOS_PER_MILLISECOND).toInt()
    )
}

private fun isValid(seconds: Long, nanos: Long): Boolean {
    if (seconds < TIMESTAMP_SECONDS_MIN || seconds > TIMESTAMP_SECONDS_MAX) {
        return false
    }
    if (nanos < 0 || nanos >= NANOS_PER_SECOND) {
        return false
    }
    return true
}

private fun checkValid(seconds: Long, nanos: Int) {
    require(isValid(seconds, nanos.toLong())) {
        String.format(
            "Timestamp is not valid. See proto definition for valid values. "
                    + "Seconds (%s) must be in range [-62,135,596,800, +253,402,300,799]."
                    + "Nanos (%s) must be in range [0, +999,999,999].",
            seconds, nanos
        )
    }
}

// Carries whole seconds out of nanos and keeps nanos non-negative.
private fun normalizedTimestamp(seconds: Long, nanos: Int): Timestamp {
    var seconds = seconds
    var nanos = nanos
    if (nanos <= -NANOS_PER_SECOND || nanos >= NANOS_PER_SECOND) {
        seconds += nanos / NANOS_PER_SECOND
        nanos %= NANOS_PER_SECOND.toInt()
    }
    if (nanos < 0) {
        nanos += NANOS_PER_SECOND.toInt()
        seconds--
    }
    // Extreme inputs, such as millisecond values whose seconds pass TIMESTAMP_SECONDS_MAX, throw
    // here instead of producing a Timestamp.
    checkValid(seconds, nanos)
    return Timestamp(seconds, nanos)
}

/**
 * Sub-millisecond nanos are truncated. For example, 1 s plus 999,999 nanos gives 1000 ms.
 */
fun Timestamp.toDate(): Date =
    Date(
        TimeUnit.SECONDS.toMillis(this.seconds) +
                TimeUnit.NANOSECONDS.toMillis(this.nanos.toLong())
    )

fun ByteArray.toByteArr() = ByteArr(this)
fun String.toByteArr(): ByteArr = this.toByteArray(Charsets.UTF_8).toByteArr()
/**
 * ByteBuffer's default big-endian order puts the most significant byte first, so the result is
 * always 4 bytes.
 */
fun Int.toByteArr(): ByteArr = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this).array().toByteArr()

/**
 * The UUID is laid out in 16 big-endian bytes, high 64 bits first. ByteArr.toUUID reads it back in
 * the same order.
 */
fun UUID.toByteArr(): ByteArr = ByteBuffer
    .wrap(ByteArray(16))
    .apply {
        putLong(this@toByteArr.mostSignificantBits)
        putLong(this@toByteArr.leastSignificantBits)
    }
    .array()
    .toByteArr()

/**
 * Reads two longs from the start of the array. Fewer than 16 bytes throws an underflow that is
 * logged, and the function returns null. Bytes past the 16th are ignored.
 */
fun ByteArr.toUUID(): UUID? = runCatching<UUID> {
    val bb = ByteBuffer.wrap(array)
    UUID(bb.long, bb.long)
}.onFailure {
    LanvarioLog.logError(this::class.java.simpleName, "Failed to parse byte array as UUID", it)
}.getOrNull()

/**
 * Decodes as UTF-8, the inverse of String.toByteArr.
 */
fun ByteArr.backToString() = String(array, Charsets.UTF_8)

/**
 * Subtypes not listed throw IllegalArgumentException naming the carried value.
 */
fun Trackable.Type<*>.toTrackableType(): TrackableType = when (this) {
    is Trackable.Type.Marker2d -> TrackableType.MARKER_2D
    is Trackable.Type.Marker3d -> TrackableType.MARKER_3D
    is Trackable.Type.Plane -> TrackableType.PLANE
    is Trackable.Type.FeaturePoint -> TrackableType.FEATURE_POINT
    is Trackable.Type.Mesh -> TrackableType.MESH
    else -> throw IllegalArgumentException("Unknown Trackable type: ${this.value}")
}

/**
 * Only the subtype class names are compared, so for example TrackableDefinition.Type.Plane matches
 * Trackable.Type.Plane. The carried values are never compared.
 */
fun TrackableDefinition.Type<*>.isSimilarType(trackableType: Trackable.Type<*>): Boolean =
    this::class.java.simpleName == trackableType::class.java.simpleName

fun TrackableDefinition.Type<*>.toTrackableType(): TrackableType = when (this) {
    is TrackableDefinition.Type.Marker2d -> TrackableType.MARKER_2D
    is TrackableDefinition.Type.Marker3d -> TrackableType.MARKER_3D
    is TrackableDefinition.Type.Plane -> TrackableType.PLANE
    is TrackableDefinition.Type.FeaturePoint -> TrackableType.FEATURE_POINT
    is TrackableDefinition.Type.Mesh -> TrackableType.MESH
    else -> throw IllegalArgumentException("Unknown Trackable type: ${this.value}")
}

/**
 * A field-by-field copy with no conversion of any value.
 */
fun GrantTokenFromInvitationResponse.toAuthTokenResponse() = AuthTokenResponse(
    accessToken = this.accessToken,
    refreshToken = this.refreshToken,
    scope = this.scope,
    tokenType = this.tokenType,
    expiresIn = this.expiresIn,
    lanvarioUserId = this.lanvarioUserId,
    lanvarioCompanyId = this.lanvarioCompanyId,
)
