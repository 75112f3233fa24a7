// The product's protobuf message pro.lanvario.commons.model.proto.room.ar.TrackableDefinition (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.room.ar

import pbandk.Message
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.Transform

/**
 * Holds one trackable kind through the oneof type, which is null when unset. The three getters
 * below return a payload only when its kind matches.
 */
data class TrackableDefinition(
    val type: Type<*>? = null
) : Message {
    val marker2d: TrackableDefinition.Marker2d? get() = (type as? Type.Marker2d)?.value
    val plane: TrackableDefinition.Plane? get() = (type as? Type.Plane)?.value
    /**
     * Gives the Static payload when type is Type.Static. FeaturePoint, Marker3d and Mesh have no
     * getter, so callers check type directly for those.
     */
    val static: TrackableDefinition.Static? get() = (type as? Type.Static)?.value

    /**
     * Six kinds, one more than Trackable.Type, the extra one being Static. These wrap this class's
     * own nested payloads, not Trackable's.
     */
    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        class FeaturePoint(featurePoint: TrackableDefinition.FeaturePoint) : Type<TrackableDefinition.FeaturePoint>(featurePoint)
        class Marker2d(marker2d: TrackableDefinition.Marker2d) : Type<TrackableDefinition.Marker2d>(marker2d)
        class Marker3d(marker3d: TrackableDefinition.Marker3d) : Type<TrackableDefinition.Marker3d>(marker3d)
        class Mesh(mesh: TrackableDefinition.Mesh) : Type<TrackableDefinition.Mesh>(mesh)
        class Plane(plane: TrackableDefinition.Plane) : Type<TrackableDefinition.Plane>(plane)
        class Static(static: TrackableDefinition.Static) : Type<TrackableDefinition.Static>(static)
    }

    class FeaturePoint : Message {
        override fun equals(other: Any?) = other is FeaturePoint
        override fun hashCode() = 0
        override fun toString() = "FeaturePoint()"

        companion object : Message.Companion<FeaturePoint>
    }

    /**
     * A 2D marker given by a file string and an optional expected size. A null expectedSizeMeters
     * means no size was set.
     */
    data class Marker2d(
        val file: String = "",
        val expectedSizeMeters: Size? = null
    ) : Message {
        companion object : Message.Companion<Marker2d>
    }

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
     * Two independent flags, so both, either or neither may be true; the default is both false.
     */
    data class Plane(
        val horizontal: Boolean = false,
        val vertical: Boolean = false
    ) : Message {
        companion object : Message.Companion<Plane>
    }

    /**
     * Holds an optional Transform; Transform?.orDefault() turns a null here into the shared empty
     * Transform.
     */
    data class Static(
        val transform: Transform? = null
    ) : Message {
        companion object : Message.Companion<Static>
    }

    companion object : Message.Companion<TrackableDefinition>
}
