/*
 * Builds the protobuf WallItem messages the SDK sends, one builder per item kind, and creates
 * random trackable ids. Each item id is a kind-specific prefix joined to either a random UUID or a
 * caller key such as a user, device, anchor or request id, and sometimes a suffix. Keyed ids come
 * out the same on every call with the same key, while capabilities and GPS ids differ each time.
 * Most builders stamp clientCreatedAt with currentTimestamp(). The two request builders leave it
 * null, and the duplicate helpers keep the source item's value.
 */
package pro.lanvario.sdk.internal.util

import android.location.Location
import android.os.Build
import android.util.Log
import java.util.UUID
import pbandk.ByteArr
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.StreamingMessageProvider
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.ar.TrackableId
import pro.lanvario.sdk.internal.extensions.currentTimestamp
import pro.lanvario.sdk.internal.extensions.toByteArr

/**
 * Prefixes mark which kind of item an id belongs to. The streemshot builders test incoming ids
 * with startsWith against these values, so changing a value changes which ids count as already
 * prefixed.
 */
internal const val WALLITEM_HEARTBEAT_ID_PREFIX = "heartbeat:"
internal const val WALLITEM_TUTORIAL_ID_PREFIX: String = "tutorial:"
internal const val WALLITEM_AUDIO_ID_PREFIX: String = "audio:"
internal const val WALLITEM_VIDEO_ID_PREFIX: String = "video:"
/**
 * In this file the GPS and capabilities prefixes only ever come before a random UUID, never before
 * a caller key.
 */
internal const val WALLITEM_GPS_ID_PREFIX: String = "gps_"
internal const val WALLITEM_STREEMSHOT_ID_PREFIX = "ss_"
internal const val WALLITEM_STREEMSHOT_REVISION_ID_PREFIX = "ssrev_"
internal const val WALLITEM_CAPABILITIES_PREFIX = "consum_"
internal const val WALLITEM_AR_SOURCE_PREFIX = "arSource:"
internal const val WALLITEM_ANCHOR_PREFIX = "anchor:"
/**
 * The scanning prefix is shared by scanning status ids and scanning request ids. Only the suffix
 * below tells them apart, and the same holds for the anchor prefix.
 */
internal const val WALLITEM_AR_SCANNING_STATUS_PREFIX = "scanning:"
internal const val WALLITEM_AR_SESSION_STATUS_PREFIX = "session:"

/**
 * These suffixes let a request item and its status item share prefix and key, for example
 * "anchor:a1:request" and "anchor:a1:status".
 */
internal const val WALLITEM_STATUS_SUFFIX = ":status"
internal const val WALLITEM_REQUEST_SUFFIX: String = ":request"

/***
 * Generate a unique id for a wallItem. You can add a prefix to the id.
 * @param prefix - opt param which set a prefix before uuid. Default value is an empty string
 * @return generated wall item id
 */
internal fun generateWallItemId(prefix: String? = ""): String {
    // A null or empty prefix, including the "" default, returns the bare UUID string with nothing
    // in front.
    val id = UUID.randomUUID().toString()
    return if (prefix.isNullOrEmpty()) id else "$prefix$id"
}

/**
 * A null or empty id falls back to a random UUID after the prefix. For example, ("audio:", "u1")
 * gives "audio:u1", while ("audio:", "") gives "audio:" followed by a new UUID.
 */
internal fun generateWallItemId(prefix: String?,id: String?,): String = if(id.isNullOrEmpty()) {
    generateWallItemId(prefix)
} else {
    if(prefix.isNullOrEmpty()) id else "${prefix}${id}"
}

/**
 * This overload is plain concatenation with no empty-value fallback. An empty id therefore yields
 * an id such as "anchor::status", not a random one.
 */
internal fun generateWallItemId(prefix: String,id: String,suffix: String): String = "${prefix}$id$suffix"

/**
 * The random UUID is turned into a ByteArr through the toByteArr extension and paired with the
 * given trackable type.
 */
internal fun createPlatformTrackableId(trackableType: TrackableType) = TrackableId(UUID.randomUUID().toByteArr(), trackableType)

/**
 * Non-streemshot items are returned unchanged. A streemshot is rebuilt with the same id, owner,
 * creation time and payload, but with the new storage URL. Its id already starts with "ss_", so
 * the builder keeps it as is.
 */
internal fun duplicateStreemshotWallItem(wallItem: WallItem, storageUrl: String): WallItem =
    (wallItem.type as? WallItem.Type.Streemshot)?.value?.let {
        createStreemshotWallItem(
            streemshotId = wallItem.id,
            ownerUserId = wallItem.ownerUserId,
            ownerDeviceId = wallItem.ownerDeviceId,
            createdAt = wallItem.clientCreatedAt,
            storageUrl = storageUrl,
            pose = it.pose,
            cameraIntrinsics = it.cameraIntrinsics,
            imageDimensions = it.imageDimensions,
            featurePoints = it.featurePoints,
            requestId = it.inResponseToWallItemId
        )
    } ?: wallItem

/**
 * An id already starting with "ss_" is kept, so rebuilding does not double the prefix. Otherwise
 * "abc" becomes "ss_abc", and an empty id becomes "ss_" plus a random UUID. Null featurePoints are
 * stored as an empty list.
 */
internal fun createStreemshotWallItem(
    streemshotId: String,
    ownerUserId: String,
    ownerDeviceId: String,
    createdAt: Timestamp?,
    requestId: String,
    pose: Pose? = null,
    featurePoints: List<Point>? = null,
    storageUrl: String,
    cameraIntrinsics: CameraIntrinsics? = null,
    imageDimensions: Size?,
): WallItem = WallItem(
    id = if (streemshotId.startsWith(WALLITEM_STREEMSHOT_ID_PREFIX)) streemshotId else generateWallItemId("$WALLITEM_STREEMSHOT_ID_PREFIX", streemshotId),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = createdAt,
    type = WallItem.Type.Streemshot(
        WallItem.Streemshot(
            inResponseToWallItemId = requestId,
            pose = pose,
            featurePoints = featurePoints ?: emptyList(),
            storageUrl = storageUrl,
            cameraIntrinsics = cameraIntrinsics,
            imageDimensions = imageDimensions,
        )
    )
)

/**
 * This mirrors duplicateStreemshotWallItem for revisions: it keeps the id, owner, creation time,
 * AR elements and parent streemshot id, and only swaps the storage URL.
 */
internal fun duplicateStreemshotRevisionWallItem(wallItem: WallItem, storageUrl: String): WallItem =
    (wallItem.type as? WallItem.Type.StreemshotRevision)?.value?.let {
        createStreemshotRevisionWallItem(
            id = wallItem.id,
            ownerUserId = wallItem.ownerUserId,
            ownerDeviceId = wallItem.ownerDeviceId,
            createdAt = wallItem.clientCreatedAt,
            arElements = it.arElements,
            storageUrl = storageUrl,
            streemshotId = it.streemshotId
        )
    } ?: wallItem

/**
 * The storage URL goes into the payload's imageUrl field. The id rule matches the streemshot
 * builder, but with "ssrev_", so "r1" becomes "ssrev_r1". Null arElements become an empty list.
 */
internal fun createStreemshotRevisionWallItem(
    id: String,
    ownerUserId: String,
    ownerDeviceId: String,
    createdAt: Timestamp?,
    arElements: List<WallItem.StreemshotRevision.ARElement>? = null,
    storageUrl: String,
    streemshotId: String,
): WallItem = WallItem(
    id = if (id.startsWith(WALLITEM_STREEMSHOT_REVISION_ID_PREFIX)) id else generateWallItemId("$WALLITEM_STREEMSHOT_REVISION_ID_PREFIX", id),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = createdAt,
    type = WallItem.Type.StreemshotRevision(
        WallItem.StreemshotRevision(
            arElements = arElements ?: emptyList(),
            imageUrl = storageUrl,
            streemshotId = streemshotId,
        )
    )
)

/**
 * The id is "consum_" plus a random UUID, so each call produces a distinct item even when the
 * capability values are unchanged.
 */
internal fun createCapabilitiesWallItem(
    canSendTrackableTypes: List<TrackableType>,
    canReceiveNonUprightCameraImages: Boolean,
    sendsArScanningRequests: Boolean,
    ownerUserID: String,
    ownerDeviceID: String
) = WallItem(
    id = generateWallItemId("$WALLITEM_CAPABILITIES_PREFIX"),
    ownerUserId = ownerUserID,
    ownerDeviceId = ownerDeviceID,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.Capabilities(
        WallItem.Capabilities(
            canSendTrackableTypes = canSendTrackableTypes,
            canReceiveNonUprightCameraImages = canReceiveNonUprightCameraImages,
            sendsArScanningRequests = sendsArScanningRequests,
        )
    )
)

/**
 * The id is keyed by the owner user id, so repeated calls for the same user give the same id. The
 * pose provider is always fixed to TWILIO_DATA_TRACK.
 */
internal fun createArSourceWallItem(ownerUserId: String, ownerDeviceId: String): WallItem = WallItem(
    id = generateWallItemId(WALLITEM_AR_SOURCE_PREFIX, ownerUserId),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt =  currentTimestamp(),
    type = WallItem.Type.ArSource(
        WallItem.ARSource(
            cameraPoseProvider = WallItem.ARSource.CameraPoseProvider.TWILIO_DATA_TRACK
        )
    )
)

/**
 * The id is "audio:" plus the user id, so the active and inactive items for one user share one id.
 */
internal fun createAudioTrackWallItem(ownerUserId: String, ownerDeviceId: String, active: Boolean): WallItem = WallItem(
    id = generateWallItemId(WALLITEM_AUDIO_ID_PREFIX, ownerUserId),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.AudioTrack(value = WallItem.AudioTrack(active = active))
)

/**
 * The same id scheme as the audio track applies, using the "video:" prefix.
 */
internal fun createVideoTrackWallItem(ownerUserId: String, ownerDeviceId: String, active: Boolean): WallItem = WallItem(
    id = generateWallItemId(WALLITEM_VIDEO_ID_PREFIX, ownerUserId),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.VideoTrack(value = WallItem.VideoTrack(active = active))
)

/**
 * A single timestamp is captured first and used both as clientCreatedAt and inside the heartbeat
 * payload, so the two always match. The count is logged at debug level. Every heartbeat from one
 * user shares the id "heartbeat:" plus the user id.
 */
internal fun createHeartbeatWallItem(ownerUserId: String, ownerDeviceId: String, count: Int): WallItem = currentTimestamp().let {ts ->
    Log.d("WALLITEM", "HEARTBEAT $count")
    WallItem(
        id = generateWallItemId(WALLITEM_HEARTBEAT_ID_PREFIX, ownerUserId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        clientCreatedAt = ts,
        type = WallItem.Type.Heartbeat(WallItem.Heartbeat(count, ts))
    )
}

/**
 * Owner user and device are fixed to "anonymous" rather than taken from a session. The id is
 * "tutorial:" plus the tutorial's own id, or a random UUID if that id is empty.
 */
internal fun createTutorialWallItem(tutorial: Tutorial)= WallItem(
    id = generateWallItemId(WALLITEM_TUTORIAL_ID_PREFIX, tutorial.id),
    ownerUserId = "anonymous",
    ownerDeviceId = "anonymous",
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.Tutorial(tutorial)
)

/**
 * This builds a GPS artifact that answers the request wallItemId with a caller-chosen status and
 * no position payload, since type is null.
 */
internal fun createGpsWallItemNotFulfilled(
    ownerUserId: String,
    ownerDeviceId: String,
    wallItemId: String,
    status: WallItem.Artifact.Status,
): WallItem = WallItem(
    id = generateWallItemId(WALLITEM_GPS_ID_PREFIX),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.Artifact(
        WallItem.Artifact(
            resolvesRequest = wallItemId,
            status = status,
            artifactType = WallItem.ArtifactType.GPS_POSITION,
            type = null
        )
    )
)

/**
 * The status is always FULFILLED and the position comes from the Location. Its float fields
 * (accuracy, bearing, speed) are widened to Double for the proto.
 */
internal fun createGpsWallItemFulfilled(
    ownerUserId: String,
    ownerDeviceId: String,
    wallItemId: String,
    location: Location,
    formattedAddress: String,
): WallItem = WallItem(
    id = generateWallItemId(WALLITEM_GPS_ID_PREFIX),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.Artifact(
        WallItem.Artifact(
            resolvesRequest = wallItemId,
            status = WallItem.Artifact.Status.FULFILLED,
            artifactType = WallItem.ArtifactType.GPS_POSITION,
            type = WallItem.Artifact.Type.GpsPosition(
                WallItem.GPSPosition(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracyMeters = location.accuracy.toDouble(),
                    altitude = location.altitude,
                    altitudeAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // verticalAccuracyMeters exists only from API 26 (O). On older devices the
                        // altitude accuracy is sent as 0.0.
                        location.verticalAccuracyMeters.toDouble()
                    } else 0.0,
                    headingDegrees = location.bearing.toDouble(),
                    speedMetersPerSec = location.speed.toDouble(),
                    address = formattedAddress,
                )
            )
        )
    )
)

/**
 * The id is "scanning:" plus the scanning request id plus ":status". The same request id is
 * repeated inside the payload as requestId.
 */
internal fun createArScanningStatusWallItem(ownerUserId: String, ownerDeviceId: String, scanningRequestId: String, scanningStatus: TrackableScanningStatus): WallItem = WallItem(
    id = generateWallItemId(
        WALLITEM_AR_SCANNING_STATUS_PREFIX,
        scanningRequestId,
        WALLITEM_STATUS_SUFFIX
    ),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.ArScanningStatus(
        arScanningStatus = WallItem.ArScanningStatus(
            requestId = scanningRequestId,
            status = scanningStatus,
            provider = StreamingMessageProvider.DATA_TRACK,
        )
    )
)

/**
 * The id is "anchor:" plus the anchor id plus ":status". It pairs with the request id from
 * createArAnchorRequestWallItemId for the same anchor, which differs only in its suffix.
 */
internal fun createArAnchorStatusWallItem(ownerUserId: String, ownerDeviceId: String, anchorId: String, anchorTrackingStatus: AnchorTrackingStatus): WallItem = WallItem(
    id = generateWallItemId(
        WALLITEM_ANCHOR_PREFIX,
        anchorId,
        WALLITEM_STATUS_SUFFIX
    ),
    ownerUserId = ownerUserId,
    ownerDeviceId = ownerDeviceId,
    clientCreatedAt = currentTimestamp(),
    type = WallItem.Type.ArAnchorStatus(
        arAnchorStatus = WallItem.ArAnchorStatus(
            requestId = anchorId,
            status = anchorTrackingStatus,
            provider = StreamingMessageProvider.DATA_TRACK,
        )
    )
)

/**
 * Null paused reason or world-mapping status is sent as UNKNOWN. Unlike the other status items,
 * the id is keyed by device id, giving one session-status id per device.
 */
internal fun createArSessionStatusWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    cameraTrackingStatus: CameraTrackingStatus,
    cameraTrackingPausedReason: CameraTrackingPausedReason?,
    worldMappingStatus: WorldMappingStatus?,
): WallItem = WallItem.ArSessionStatus(
    cameraTrackingStatus = cameraTrackingStatus,
    cameraTrackingPausedReason = cameraTrackingPausedReason ?: CameraTrackingPausedReason.UNKNOWN,
    worldMappingStatus = worldMappingStatus ?: WorldMappingStatus.UNKNOWN,
).let { arSessionStatus ->
    WallItem(
        id = generateWallItemId(
            WALLITEM_AR_SESSION_STATUS_PREFIX,
            ownerDeviceId,
            WALLITEM_STATUS_SUFFIX
        ),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        clientCreatedAt = currentTimestamp(),
        type = WallItem.Type.ArSessionStatus(arSessionStatus)
    )
}

/**
 * clientCreatedAt is left null here. The payload constructor takes its arguments by position, so
 * their order must match WallItem.ArScanningRequest.
 */
internal fun createArScanningRequestWallItem(
    tutorialId: String,
    currentUserId: String,
    currentDeviceId: String,
    trackableDefinition: TrackableDefinition,
): WallItem = WallItem(
    id = createArScanningRequestWallItemId(tutorialId),
    ownerUserId = currentUserId,
    ownerDeviceId = currentDeviceId,
    clientCreatedAt = null,
    type = WallItem.Type.ArScanningRequest(
        arScanningRequest = WallItem.ArScanningRequest(
            currentUserId,
            currentDeviceId,
            trackableDefinition
        )
    )
)

/**
 * Example: tutorialId "t1" gives "scanning:t1:request". Callers can work out a request's id
 * without building the item.
 */
internal fun createArScanningRequestWallItemId(tutorialId: String): String = generateWallItemId(
    WALLITEM_AR_SCANNING_STATUS_PREFIX,
    tutorialId,
    WALLITEM_REQUEST_SUFFIX
)

/**
 * A null trackableId is sent as ByteArr.empty. The anchor id appears both in the item id and as
 * the payload's requestId. clientCreatedAt is null, as in the scanning request.
 */
internal fun createArAnchorRequestWallItem(
    anchorId: String,
    currentUserId: String,
    currentDeviceId: String,
    trackableId: ByteArr?,
    pose: Pose,
    trackableType: TrackableType,
): WallItem = WallItem(
    id = createArAnchorRequestWallItemId(anchorId),
    ownerUserId = currentUserId,
    ownerDeviceId = currentDeviceId,
    clientCreatedAt = null,
    type = WallItem.Type.ArAnchorRequest(
        arAnchorRequest = WallItem.ArAnchorRequest(
            requestingUserId = currentUserId,
            requestingDeviceId = currentDeviceId,
            trackableType = trackableType,
            trackableId = trackableId ?: ByteArr.empty,
            requestId = anchorId,
            pose = pose,
        )
    )
)

/**
 * Example: anchorId "a1" gives "anchor:a1:request".
 */
internal fun createArAnchorRequestWallItemId(anchorId: String): String = generateWallItemId(
    WALLITEM_ANCHOR_PREFIX,
    anchorId,
    WALLITEM_REQUEST_SUFFIX
)
