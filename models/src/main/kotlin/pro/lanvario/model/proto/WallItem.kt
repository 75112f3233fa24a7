// Stand-in for the product's protobuf message WallItem (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.ByteArr
import pbandk.Message
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus

/**
 * Envelope for one wall entry: its id, owning user and device, creation time and a oneof body with
 * 24 cases. The cases cover AR requests and statuses, artifacts, media tracks, capabilities,
 * heartbeats, streemshots, room data, tutorials and users. Five getters unwrap single cases and
 * return null for anything else. Several answer messages carry an inResponseToWallItemId naming an
 * earlier wall item, and request messages name a target user and device. Every nested enum keys
 * equality on its integer and defaults to the member at 0.
 */
data class WallItem(
    val id: String = "",
    val ownerUserId: String = "",
    val ownerDeviceId: String = "",
    val createdAt: Timestamp? = null,
    val type: Type<*>? = null
) : Message {
    /**
     * Each getter casts type to one case, so a non-null result also tells which case is held.
     */
    val arSessionStatus: ArSessionStatus? get() = (type as? Type.ArSessionStatus)?.value
    val capabilities: Capabilities? get() = (type as? Type.Capabilities)?.value
    val elementGroup: ElementGroup? get() = (type as? Type.ElementGroup)?.value
    val streemshot: Streemshot? get() = (type as? Type.Streemshot)?.value
    val streemshotRevision: StreemshotRevision? get() = (type as? Type.StreemshotRevision)?.value

    /**
     * No fields, so every instance equals every other and hashes to 0; two arElements lists
     * compare equal whenever their sizes match.
     */
    class ARElement : Message {
        override fun equals(other: Any?) = other is ARElement
        override fun hashCode() = 0
        override fun toString() = "WallItem.ARElement()"

        companion object : Message.Companion<ARElement>
    }

    data class ARSource(
        val cameraPoseProvider: CameraPoseProvider = CameraPoseProvider.fromValue(0)
    ) : Message {
        /**
         * Names where camera poses come from; 1 is a data track source, and other numbers become
         * UNRECOGNIZED.
         */
        sealed class CameraPoseProvider(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is CameraPoseProvider && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "WallItem.ARSource.CameraPoseProvider.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNSPECIFIED : CameraPoseProvider(0, "UNSPECIFIED")
            object TWILIO_DATA_TRACK : CameraPoseProvider(1, "TWILIO_DATA_TRACK")
            class UNRECOGNIZED(value: Int) : CameraPoseProvider(value)

            companion object : Message.Enum.Companion<CameraPoseProvider> {
                val values: List<CameraPoseProvider> by lazy { listOf(UNSPECIFIED, TWILIO_DATA_TRACK) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No CameraPoseProvider with name: $name")
            }
        }

        companion object : Message.Companion<ARSource>
    }

    /**
     * Asks the device named by forUserId and forDeviceId to place an anchor, with the given id, on
     * a trackable of the given kind at the requested pose.
     */
    data class ArAnchorRequest(
        val anchorId: String = "",
        val forUserId: String = "",
        val forDeviceId: String = "",
        val trackableType: TrackableType = TrackableType.fromValue(0),
        val trackableId: ByteArr = ByteArr.empty,
        val requestedPose: Pose? = null
    ) : Message {
        companion object : Message.Companion<ArAnchorRequest>
    }

    /**
     * Reports the tracking state of one anchor, matched by anchorId, and the provider that sent
     * it.
     */
    data class ArAnchorStatus(
        val anchorId: String = "",
        val trackingStatus: AnchorTrackingStatus = AnchorTrackingStatus.fromValue(0),
        val provider: StreamingMessageProvider = StreamingMessageProvider.fromValue(0)
    ) : Message {
        companion object : Message.Companion<ArAnchorStatus>
    }

    /**
     * Asks a user's device to scan for the given trackable definition.
     */
    data class ArScanningRequest(
        val forUserId: String = "",
        val forDeviceId: String = "",
        val trackableDefinition: TrackableDefinition? = null
    ) : Message {
        companion object : Message.Companion<ArScanningRequest>
    }

    /**
     * Answers a scanning request by naming that request's wall item in inResponseToWallItemId.
     */
    data class ArScanningStatus(
        val inResponseToWallItemId: String = "",
        val status: TrackableScanningStatus = TrackableScanningStatus.fromValue(0),
        val provider: StreamingMessageProvider = StreamingMessageProvider.fromValue(0)
    ) : Message {
        companion object : Message.Companion<ArScanningStatus>
    }

    /**
     * Session-wide tracking snapshot; all three enums fall back to their value-0 member, so an
     * unset worldMappingStatus reads UNKNOWN.
     */
    data class ArSessionStatus(
        val cameraTrackingStatus: CameraTrackingStatus = CameraTrackingStatus.fromValue(0),
        val cameraTrackingPausedReason: CameraTrackingPausedReason = CameraTrackingPausedReason.fromValue(0),
        val worldMappingStatus: WorldMappingStatus = WorldMappingStatus.fromValue(0)
    ) : Message {
        companion object : Message.Companion<ArSessionStatus>
    }

    /**
     * Status of one trackable, identified by bytes rather than text, with its optional definition.
     */
    data class ArTrackableStatus(
        val trackableId: ByteArr = ByteArr.empty,
        val trackableStatus: TrackableStatus = TrackableStatus.fromValue(0),
        val provider: StreamingMessageProvider = StreamingMessageProvider.fromValue(0),
        val trackableDefinition: TrackableDefinition? = null
    ) : Message {
        companion object : Message.Companion<ArTrackableStatus>
    }

    /**
     * Answers an artifact request with a status, the artifact kind and, in its own oneof, the
     * payload.
     */
    data class Artifact(
        val inResponseToWallItemId: String = "",
        val status: Status = Status.fromValue(0),
        val artifactType: ArtifactType = ArtifactType.fromValue(0),
        val type: Type<*>? = null
    ) : Message {
        sealed class Status(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is Status && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "WallItem.Artifact.Status.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNSPECIFIED : Status(0, "UNSPECIFIED")
            object FULFILLED : Status(1, "FULFILLED")
            object REJECTED : Status(2, "REJECTED")
            object ERROR : Status(3, "ERROR")
            class UNRECOGNIZED(value: Int) : Status(value)

            companion object : Message.Enum.Companion<Status> {
                val values: List<Status> by lazy { listOf(UNSPECIFIED, FULFILLED, REJECTED, ERROR) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Status with name: $name")
            }
        }

        /**
         * Its only case carries a GPSPosition.
         */
        sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
            class GpsPosition(gpsPosition: GPSPosition) : Type<GPSPosition>(gpsPosition)
        }

        companion object : Message.Companion<Artifact>
    }

    /**
     * Asks the named user's device for an artifact of the given kind; Artifact carries the same
     * ArtifactType field.
     */
    data class ArtifactRequest(
        val artifactType: ArtifactType = ArtifactType.fromValue(0),
        val requestedForUserId: String = "",
        val requestedForDeviceId: String = ""
    ) : Message {
        companion object : Message.Companion<ArtifactRequest>
    }

    /**
     * Shared by ArtifactRequest and Artifact: 0 is UNSPECIFIED, 1 is GPS_POSITION, and any other
     * number becomes UNRECOGNIZED.
     */
    sealed class ArtifactType(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is ArtifactType && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "WallItem.ArtifactType.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : ArtifactType(0, "UNSPECIFIED")
        object GPS_POSITION : ArtifactType(1, "GPS_POSITION")
        class UNRECOGNIZED(value: Int) : ArtifactType(value)

        companion object : Message.Enum.Companion<ArtifactType> {
            val values: List<ArtifactType> by lazy { listOf(UNSPECIFIED, GPS_POSITION) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No ArtifactType with name: $name")
        }
    }

    data class AudioTrack(
        val active: Boolean = false
    ) : Message {
        companion object : Message.Companion<AudioTrack>
    }

    /**
     * Describes what a participant's device can do: the trackable kinds it can send, plus three
     * flags about frame orientation and scanning requests.
     */
    data class Capabilities(
        val canSendTrackableTypes: List<TrackableType> = emptyList(),
        val canReceiveNonUprightCameraImages: Boolean = false,
        val sendsArScanningRequests: Boolean = false,
        val alwaysSendFramesUpright: Boolean = false
    ) : Message {
        companion object : Message.Companion<Capabilities>
    }

    /**
     * All numeric fields are doubles defaulting to 0.0, so an unset field cannot be told from a
     * real zero such as latitude 0.
     */
    data class GPSPosition(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val horizontalAccuracy: Double = 0.0,
        val altitude: Double = 0.0,
        val verticalAccuracy: Double = 0.0,
        val bearing: Double = 0.0,
        val speed: Double = 0.0,
        val formattedAddressLines: String = ""
    ) : Message {
        companion object : Message.Companion<GPSPosition>
    }

    /**
     * Periodic liveness entry with a counter and an optional timestamp.
     */
    data class Heartbeat(
        val count: Int = 0,
        val timestamp: Timestamp? = null
    ) : Message {
        companion object : Message.Companion<Heartbeat>
    }

    /**
     * Captures a still image with its pose, intrinsics, dimensions, feature points and storage
     * URL, tied to the request item by inResponseToWallItemId.
     */
    data class Streemshot(
        val inResponseToWallItemId: String = "",
        val pose: Pose? = null,
        val intrinsics: CameraIntrinsics? = null,
        val dimensions: Size? = null,
        val featurePoints: List<Point> = emptyList(),
        val storageUrl: String = ""
    ) : Message {
        companion object : Message.Companion<Streemshot>
    }

    /**
     * Names the streemshot id to produce and the user and device it is requested of.
     */
    data class StreemshotRequest(
        val streemshotId: String = "",
        val requestedOfUserId: String = "",
        val requestedOfDeviceId: String = ""
    ) : Message {
        companion object : Message.Companion<StreemshotRequest>
    }

    /**
     * Revised version of the streemshot named by streemshotId, with a new storage URL and its AR
     * elements.
     */
    data class StreemshotRevision(
        val streemshotId: String = "",
        val storageUrl: String = "",
        val arElements: List<ARElement> = emptyList()
    ) : Message {
        companion object : Message.Companion<StreemshotRevision>
    }

    data class User(
        val displayName: String = "",
        val avatarUrl: String = ""
    ) : Message {
        companion object : Message.Companion<User>
    }

    /**
     * State of a video track: whether it is active, its label, and its facing mode, which defaults
     * to UNSPECIFIED.
     */
    data class VideoTrack(
        val active: Boolean = false,
        val label: String = "",
        val facingMode: FacingMode = FacingMode.fromValue(0)
    ) : Message {
        /**
         * 0 is UNSPECIFIED, 1 PERSON and 2 WORLD; other numbers become UNRECOGNIZED.
         */
        sealed class CameraSubject(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is CameraSubject && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "WallItem.VideoTrack.CameraSubject.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNSPECIFIED : CameraSubject(0, "UNSPECIFIED")
            object PERSON : CameraSubject(1, "PERSON")
            object WORLD : CameraSubject(2, "WORLD")
            class UNRECOGNIZED(value: Int) : CameraSubject(value)

            companion object : Message.Enum.Companion<CameraSubject> {
                val values: List<CameraSubject> by lazy { listOf(UNSPECIFIED, PERSON, WORLD) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No CameraSubject with name: $name")
            }
        }

        /**
         * Only ENVIRONMENT at 1 is named, so fromValue(2) gives UNRECOGNIZED(2).
         */
        sealed class FacingMode(override val value: Int, override val name: String? = null) : Message.Enum {
            override fun equals(other: Any?) = other is FacingMode && other.value == value
            override fun hashCode() = value.hashCode()
            override fun toString() = "WallItem.VideoTrack.FacingMode.${name ?: "UNRECOGNIZED"}(value=$value)"

            object UNSPECIFIED : FacingMode(0, "UNSPECIFIED")
            object ENVIRONMENT : FacingMode(1, "ENVIRONMENT")
            class UNRECOGNIZED(value: Int) : FacingMode(value)

            companion object : Message.Enum.Companion<FacingMode> {
                val values: List<FacingMode> by lazy { listOf(UNSPECIFIED, ENVIRONMENT) }
                override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
                override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No FacingMode with name: $name")
            }
        }

        companion object : Message.Companion<VideoTrack>
    }

    /**
     * Exactly one case is held, and payloads are qualified because each wrapper's simple name
     * would otherwise resolve to itself.
     */
    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        class ArAnchorRequest(arAnchorRequest: WallItem.ArAnchorRequest) : Type<WallItem.ArAnchorRequest>(arAnchorRequest)
        class ArAnchorStatus(arAnchorStatus: WallItem.ArAnchorStatus) : Type<WallItem.ArAnchorStatus>(arAnchorStatus)
        class ArScanningRequest(arScanningRequest: WallItem.ArScanningRequest) : Type<WallItem.ArScanningRequest>(arScanningRequest)
        class ArScanningStatus(arScanningStatus: WallItem.ArScanningStatus) : Type<WallItem.ArScanningStatus>(arScanningStatus)
        class ArSessionStatus(arSessionStatus: WallItem.ArSessionStatus) : Type<WallItem.ArSessionStatus>(arSessionStatus)
        /**
         * The wrapper is spelled ArSource, while the message it carries is ARSource.
         */
        class ArSource(arSource: ARSource) : Type<ARSource>(arSource)
        class ArTrackableStatus(arTrackableStatus: WallItem.ArTrackableStatus) : Type<WallItem.ArTrackableStatus>(arTrackableStatus)
        class Artifact(artifact: WallItem.Artifact) : Type<WallItem.Artifact>(artifact)
        class ArtifactRequest(artifactRequest: WallItem.ArtifactRequest) : Type<WallItem.ArtifactRequest>(artifactRequest)
        class AudioTrack(audioTrack: WallItem.AudioTrack) : Type<WallItem.AudioTrack>(audioTrack)
        class Capabilities(capabilities: WallItem.Capabilities) : Type<WallItem.Capabilities>(capabilities)
        class CatalogItem(catalogItem: pro.lanvario.model.proto.CatalogItem) : Type<pro.lanvario.model.proto.CatalogItem>(catalogItem)
        class ElementGroup(elementGroup: pro.lanvario.model.proto.ElementGroup) : Type<pro.lanvario.model.proto.ElementGroup>(elementGroup)
        class Heartbeat(heartbeat: WallItem.Heartbeat) : Type<WallItem.Heartbeat>(heartbeat)
        /**
         * Room and RoomInvitation come from the commons package, unlike the other payloads.
         */
        class Room(room: pro.lanvario.commons.model.proto.Room) : Type<pro.lanvario.commons.model.proto.Room>(room)
        class RoomInvitation(roomInvitation: pro.lanvario.commons.model.proto.RoomInvitation) : Type<pro.lanvario.commons.model.proto.RoomInvitation>(roomInvitation)
        class RoomString(roomString: pro.lanvario.model.proto.RoomString) : Type<pro.lanvario.model.proto.RoomString>(roomString)
        class Streemshot(streemshot: WallItem.Streemshot) : Type<WallItem.Streemshot>(streemshot)
        class StreemshotRequest(streemshotRequest: WallItem.StreemshotRequest) : Type<WallItem.StreemshotRequest>(streemshotRequest)
        class StreemshotRevision(streemshotRevision: WallItem.StreemshotRevision) : Type<WallItem.StreemshotRevision>(streemshotRevision)
        class Tutorial(tutorial: pro.lanvario.model.proto.Tutorial) : Type<pro.lanvario.model.proto.Tutorial>(tutorial)
        class TutorialState(tutorialState: pro.lanvario.model.proto.TutorialState) : Type<pro.lanvario.model.proto.TutorialState>(tutorialState)
        class User(user: WallItem.User) : Type<WallItem.User>(user)
        class VideoTrack(videoTrack: WallItem.VideoTrack) : Type<WallItem.VideoTrack>(videoTrack)
    }

    companion object : Message.Companion<WallItem>
}
