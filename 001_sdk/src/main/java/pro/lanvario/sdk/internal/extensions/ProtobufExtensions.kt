/*
 * Converts app values to and from protobuf wire types. Times become Timestamps; UUIDs, strings and
 * ints become ByteArr values; trackable kinds map onto the TrackableType enum. Both timestamp
 * builders go through fromMillis, which splits milliseconds into seconds and nanos.
 * normalizedTimestamp then moves the nanos into [0, 1e9), and checkValid rejects results outside
 * the proto range with IllegalArgumentException.
 */
package pro.lanvario.sdk.internal.extensions

import android.util.Log
import java.nio.ByteBuffer
import java.util.UUID
import pbandk.ByteArr
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.AuthTokenResponse

fun currentTimestamp(): Timestamp = fromMillis(System.currentTimeMillis())
fun timestamp(milliseconds: Long): Timestamp = fromMillis(milliseconds)

/**
 * Any subtype outside the five listed throws IllegalArgumentException instead of falling back to a
 * default.
 */
fun Trackable.Type<*>.toTrackableType(): TrackableType =
    when (this) {
        is Trackable.Type.Marker2d -> TrackableType.MARKER_2D
        is Trackable.Type.Marker3d -> TrackableType.MARKER_3D
        is Trackable.Type.Plane -> TrackableType.PLANE
        is Trackable.Type.FeaturePoint -> TrackableType.FEATURE_POINT
        is Trackable.Type.Mesh -> TrackableType.MESH
        else -> throw IllegalArgumentException("Unknown Trackable type: $value")
    }

/**
 * Matches only by simple class name, so subtypes from the two different oneof hierarchies count as
 * similar whenever their nested class names are equal.
 */
fun TrackableDefinition.Type<*>.isSimilarType(trackableType: Trackable.Type<*>): Boolean =
    this::class.java.simpleName == trackableType::class.java.simpleName

fun GrantTokenFromInvitationResponse.toAuthTokenResponse() = AuthTokenResponse(
    accessToken,
    refreshToken,
    scope,
    tokenType,
    expiresIn,
    lanvarioUserId,
    lanvarioCompanyId
)

fun ByteArray.toByteArr(): pbandk.ByteArr {
    return pbandk.ByteArr(this)
}

fun UUID.toByteArr(): ByteArr {
    // The 16 bytes hold the most significant long first, in ByteBuffer's default big-endian order,
    // which is the order toUUID reads them back.
    val buffer = ByteBuffer.wrap(ByteArray(Long.SIZE_BYTES * 2)) // Mind the size! A UUID uses 2 longs
    val bb = buffer
    bb.putLong(mostSignificantBits)
    bb.putLong(leastSignificantBits)
    val bs = bb.array()
    return bs.toByteArr()
}

/**
 * Reads two longs from the start of the array. Fewer than 16 bytes throws inside the try, which
 * logs and yields null; any bytes past 16 are ignored.
 */
fun ByteArr.toUUID(): UUID? = try {
    val buffer = ByteBuffer.wrap(array)
    UUID(buffer.long, buffer.long)
} catch (e: Throwable) {
    Log.e(this::class.java.simpleName, "Failed to parse byte array as UUID", e)
    null
}

fun String.toByteArr() = toByteArray().toByteArr()
/**
 * Decodes as UTF-8, the same charset toByteArray uses, so a string survives the round trip.
 */
fun ByteArr.backToString(): String = String(array)

/**
 * Always 4 bytes, big-endian.
 */
fun Int.toByteArr(): ByteArr =
    ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this).array().toByteArr()

const val TIMESTAMP_SECONDS_MIN = -62135596800L

const val TIMESTAMP_SECONDS_MAX = 253402300799L

const val NANOS_PER_SECOND: Long = 1000L * 1000 * 1000

const val NANOS_PER_MILLISECOND: Long = 1000L * 1000

const val NANOS_PER_MICROSECOND: Long = 1000L

const val MILLIS_PER_SECOND: Long = 1000L

const val MICROS_PER_SECOND: Long = 1000L * 1000

/**
 * Both bounds are inclusive.
 */
private fun isValid(seconds: Long, nanos: Long): Boolean {
    val arg1 = seconds in TIMESTAMP_SECONDS_MIN..TIMESTAMP_SECONDS_MAX
    val arg2 = nanos in 0..(NANOS_PER_SECOND - 1)
    return arg1 && arg2
}

private fun checkValid(seconds: Long, nanos: Int) {
    val valid = isValid(seconds, nanos.toLong())
    require(valid) {
        "Timestamp is not valid. See proto definition for valid values. Seconds (%s) must be in range [-62,135,596,800, +253,402,300,799].Nanos (%s) must be in range [0, +999,999,999]."
            .format(seconds, nanos)
    }
}

private fun normalizedTimestamp(seconds: Long, nanos: Int): Timestamp {
    var seconds = seconds
    var nanos = nanos
    // Carries whole seconds out of nanos whose magnitude reaches a second, e.g. 1,500,000,000 ns
    // adds 1 s and leaves 500,000,000 ns.
    if (nanos <= -NANOS_PER_SECOND || nanos >= NANOS_PER_SECOND) {
        seconds += (nanos / NANOS_PER_SECOND)
        nanos %= NANOS_PER_SECOND.toInt()
    }

    // A negative remainder borrows one second so that nanos end up non-negative, as checkValid
    // requires.
    if (nanos < 0) {
        nanos += NANOS_PER_SECOND.toInt()
        seconds -= 1
    }

    checkValid(seconds, nanos)

    return Timestamp(seconds, nanos)
}

/**
 * Truncating division and remainder keep the input's sign. For example, -1500 ms gives -1 s and
 * -500,000,000 ns, which normalizedTimestamp turns into -2 s plus 500,000,000 ns.
 */
private fun fromMillis(milliseconds: Long): Timestamp =
    normalizedTimestamp(
        milliseconds / MILLIS_PER_SECOND,
        (milliseconds % MILLIS_PER_SECOND * NANOS_PER_MILLISECOND).toInt()
    )
