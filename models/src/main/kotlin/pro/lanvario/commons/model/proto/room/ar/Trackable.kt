// The product's protobuf message pro.lanvario.commons.model.proto.room.ar.Trackable (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.ByteArr
import pbandk.Message
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size

/**
 * A tracked item with a byte id, an optional pose and at most one kind, held in the oneof type.
 * type is null when no kind is set, and id defaults to ByteArr.empty.
 */
data class Trackable(
    val id: ByteArr = ByteArr.empty,
    val pose: Pose? = null,
    val type: Type<*>? = null
) : Message {
    /**
     * Returns the plane payload only when type holds a Type.Plane. Any other kind or a null type
     * gives null, so this property cannot tell those two cases apart.
     */
    val plane: Trackable.Plane? get() = (type as? Type.Plane)?.value

    /**
     * Each subclass wraps one payload. Because type holds a single Type instance, setting one kind
     * replaces any other; V ties each wrapper to its payload class.
     */
    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        class FeaturePoint(featurePoint: Trackable.FeaturePoint) : Type<Trackable.FeaturePoint>(featurePoint)
        class Marker2d(marker2d: Trackable.Marker2d) : Type<Trackable.Marker2d>(marker2d)
        class Marker3d(marker3d: Trackable.Marker3d) : Type<Trackable.Marker3d>(marker3d)
        class Mesh(mesh: Trackable.Mesh) : Type<Trackable.Mesh>(mesh)
        class Plane(plane: Trackable.Plane) : Type<Trackable.Plane>(plane)
    }

    /**
     * A point-like trackable whose only field is confidence, defaulting to 0f.
     */
    data class FeaturePoint(
        val confidence: Float = 0f
    ) : Message {
        companion object : Message.Companion<FeaturePoint>
    }

    /**
     * A 2D marker whose size is optional; a null size means the field is absent, not zero.
     */
    data class Marker2d(
        val size: Size? = null
    ) : Message {
        companion object : Message.Companion<Marker2d>
    }

    /**
     * Has no fields, so every instance equals every other and all hash to 0. Only its
     * Type.Marker3d wrapper marks the kind.
     */
    class Marker3d : Message {
        override fun equals(other: Any?) = other is Marker3d
        override fun hashCode() = 0
        override fun toString() = "Marker3d()"

        companion object : Message.Companion<Marker3d>
    }

    class Mesh : Message {
        override fun equals(other: Any?) = other is Mesh
        override fun hashCode() = 0
        override fun toString() = "Mesh()"

        companion object : Message.Companion<Mesh>
    }

    /**
     * Plane details: alignment and classification default to their UNKNOWN entries via
     * fromValue(0), both extents default to 0f, and edges is an empty list of Point.
     */
    data class Plane(
        val alignment: Alignment = Alignment.fromValue(0),
        val classification: Classification = Classification.fromValue(0),
        val extentX: Float = 0f,
        val extentZ: Float = 0f,
        val edges: List<Point> = emptyList()
    ) : Message {
        /**
         * 0 UNKNOWN, 1 HORIZONTAL, 2 VERTICAL; equality uses only the number.
         */
        sealed class Alignment(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is Alignment && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "Alignment.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNKNOWN : Alignment(0, "UNKNOWN")
            object HORIZONTAL : Alignment(1, "HORIZONTAL")
            object VERTICAL : Alignment(2, "VERTICAL")
            class UNRECOGNIZED(value: Int) : Alignment(value)

            companion object : Message.Enum.Companion<Alignment> {
                val values: List<Alignment> by lazy { listOf(UNKNOWN, HORIZONTAL, VERTICAL) }
                /**
                 * For example, fromValue(2) gives VERTICAL and fromValue(3) gives UNRECOGNIZED(3).
                 */
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Alignment with name: $name")
            }
        }

        sealed class Classification(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is Classification && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "Classification.${name ?: "UNRECOGNIZED"}(value=$value)"

            /**
             * The entry for 0 is UNKNOWN, so the default classification and fromValue(0) both give
             * UNKNOWN.
             */
            object UNKNOWN : Classification(0, "UNKNOWN")
            object UPWARD_FACING : Classification(1, "UPWARD_FACING")
            object DOWNWARD_FACING : Classification(2, "DOWNWARD_FACING")
            class UNRECOGNIZED(value: Int) : Classification(value)

            companion object : Message.Enum.Companion<Classification> {
                val values: List<Classification> by lazy { listOf(UNKNOWN, UPWARD_FACING, DOWNWARD_FACING) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                /**
                 * "UPWARD_FACING" resolves, but "UNRECOGNIZED" throws, since values holds only the
                 * three named entries.
                 */
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Classification with name: $name")
            }
        }

        companion object : Message.Companion<Plane>
    }

    companion object : Message.Companion<Trackable>
}
