// The product's protobuf enum pro.lanvario.commons.model.proto.room.ar.TrackableType (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message

/**
 * Models the trackable kind as a closed set of singleton objects plus an UNRECOGNIZED class.
 * UNRECOGNIZED keeps any integer that is not in the known list, so an unknown wire value survives
 * decoding and re-encoding. The companion maps integers and names to instances, and equality, hash
 * and text all derive from the integer alone.
 */
sealed class TrackableType(override val value: Int, override val name: String? = null) : Message.Enum {
    /**
     * Compares only value, so an UNRECOGNIZED built by hand with 2 equals PLANE.
     */
    override fun equals(other: Any?) = other is TrackableType && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "TrackableType.${name ?: "UNRECOGNIZED"}(value=$value)"

    object INVALID : TrackableType(0, "INVALID")
    object FEATURE_POINT : TrackableType(1, "FEATURE_POINT")
    object PLANE : TrackableType(2, "PLANE")
    object MARKER_2D : TrackableType(3, "MARKER_2D")
    object MARKER_3D : TrackableType(4, "MARKER_3D")
    object MESH : TrackableType(5, "MESH")
    object STATIC : TrackableType(6, "STATIC")
    class UNRECOGNIZED(value: Int) : TrackableType(value)

    companion object : Message.Enum.Companion<TrackableType> {
        /**
         * lazy defers building the list until the first lookup, so it is not assembled while the
         * nested objects are still being initialized.
         */
        val values: List<TrackableType> by lazy { listOf(INVALID, FEATURE_POINT, PLANE, MARKER_2D, MARKER_3D, MESH, STATIC) }
        /**
         * Linear scan of the seven known entries; fromValue(9) returns UNRECOGNIZED(9), printed
         * "TrackableType.UNRECOGNIZED(value=9)".
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Only listed names match; "UNRECOGNIZED" or any other text throws, because unrecognized
         * instances are not in values.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No TrackableType with name: $name")
    }
}
