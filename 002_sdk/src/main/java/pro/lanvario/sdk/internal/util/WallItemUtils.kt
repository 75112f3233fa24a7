/*
 * Builds the `WallItem` protobuf messages that the SDK sends, one factory per item kind, from
 * users, capabilities and media tracks to GPS artifacts, AR status and request items, catalog
 * items and element groups. Each factory derives the item id from a prefix constant below plus an
 * owner id, a caller id or a random UUID. Most factories stamp `createdAt` with
 * `currentTimestamp()`. Ids built from the same prefix and key come out equal on every call, so
 * later items of that kind reuse one id. Ids built with no key are fresh on each call.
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
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.StreamingMessageProvider
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.extensions.currentTimestamp
import pro.lanvario.sdk.internal.extensions.toByteArr
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.TrackableId

/**
 * Each prefix is joined straight onto an id or UUID with no separator of its own, so the colon or
 * underscore at its end is the only divider, e.g. "audio:" plus "u1" gives "audio:u1".
 */
const val WALLITEM_HEARTBEAT_ID_PREFIX = "heartbeat:"
const val WALLITEM_TUTORIAL_ID_PREFIX = "tutorial:"
const val WALLITEM_AUDIO_ID_PREFIX = "audio:"
const val WALLITEM_VIDEO_ID_PREFIX = "video:"
const val WALLITEM_GPS_ID_PREFIX = "gps_"

const val WALLITEM_STREEMSHOT_REQUEST_ID_PREFIX = "ssr_"
const val WALLITEM_STREEMSHOT_ID_PREFIX = "ss_"
const val WALLITEM_STREEMSHOT_REVISION_ID_PREFIX = "ssrev_"

const val WALLITEM_CAPABILITIES_PREFIX = "consum_"

const val WALLITEM_AR_SOURCE_PREFIX = "arSource:"
const val WALLITEM_ANCHOR_PREFIX = "anchor:"
const val WALLITEM_TRACKABLE_PREFIX = "trackable:"
const val WALLITEM_AR_SCANNING_STATUS_PREFIX = "scanning:"
const val WALLITEM_AR_SESSION_STATUS_PREFIX = "session:"
/**
 * Suffixes are only appended by the three-argument `generateWallItemId`. They tell apart a status
 * item and a request item that share a prefix and key, e.g. "anchor:a1:status" versus
 * "anchor:a1:request".
 */
const val WALLITEM_STATUS_SUFFIX = ":status"
const val WALLITEM_REQUEST_SUFFIX = ":request"

const val ARROW_ANCHOR_ID_PREFIX = "standardArrowAnchorId:"

const val ARROW_CATALOG_ITEM_ID = "__LANVARIO_ARROW_CATALOG__"
const val ARROW_ELEMENT_GROUP_ID = "__LANVARIO_ARROW_ELEMENT_GROUP__"
const val ARROW_ELEMENT_ID = "__LANVARIO_ARROW_ELEMENT__"
const val ARROW_PRESENTATION_ID = "__LANVARIO_ARROW_PRESENTATION__"

// LIBRARY METHODS
fun generateWallItemId(prefix: String? = ""): String {
    // A random UUID is drawn on every call, so two calls never return the same id even with the
    // same prefix.
    val uuid = UUID.randomUUID().toString()

    // A null or empty prefix yields the bare UUID string. Otherwise the prefix is glued on
    // directly, e.g. "ssr_" gives "ssr_<uuid>".
    return if (prefix.isNullOrEmpty()) {
        uuid
    } else {
        "$prefix$uuid"
    }
}

fun generateWallItemId(prefix: String?, id: String?): String {
    // A null or empty id falls back to a random id with the same prefix. Otherwise the id is kept,
    // e.g. ("video:", "u1") gives "video:u1" and ("video:", "") gives "video:<uuid>".
    return if (id.isNullOrEmpty()) {
        generateWallItemId(prefix)
    } else {
        if (prefix.isNullOrEmpty()) {
            id
        } else {
            "$prefix$id"
        }
    }
}

internal fun generateWallItemId(prefix: String, id: String?, suffix: String): String {
    // Only a null id is replaced by a random UUID, unlike the two-argument form. An empty id is
    // kept, so ("anchor:", "", ":status") yields "anchor::status".
    return "${prefix}${id ?: UUID.randomUUID()}${suffix}"
}

internal fun createPlatformTrackableId(trackableType: TrackableType): TrackableId {
    // The trackable id is a fresh random UUID turned into bytes by `toByteArr`, paired with the
    // given type.
    val uuid = UUID.randomUUID().toByteArr();

    return TrackableId(uuid, trackableType)
}

internal fun generateAnchorId(prefix: String, id: String): AnchorId {
    // The prefix is concatenated directly with no separator and no null or empty handling, so both
    // arguments must already be in final form.
    return AnchorId("$prefix$id")
}

internal fun duplicateStreemshotWallItem(wallItem: WallItem, storageUrl: String): WallItem {
    // When the item holds a streemshot, a copy is returned with only `storageUrl` replaced and
    // every other field of the item and streemshot kept. For any other item type the input is
    // returned unchanged.
    wallItem.streemshot?.let {
        return wallItem.copy(
            type = WallItem.Type.Streemshot(
                it.copy(
                    storageUrl = storageUrl
                )
            )
        )
    } ?: run {
        return wallItem
    }
}

internal fun createStreemshotWallItem(
    streemshotId: String,
    ownerUserId: String,
    ownerDeviceId: String,
    createdAt: Timestamp?,
    streemshot: WallItem.Streemshot
): WallItem {
    // An id already starting with "ss_" is used as it is, which avoids a doubled prefix. "abc"
    // becomes "ss_abc", and an empty id becomes "ss_<uuid>".
    return WallItem(
        id = if (streemshotId.startsWith(WALLITEM_STREEMSHOT_ID_PREFIX))
            streemshotId
        else
            generateWallItemId(WALLITEM_STREEMSHOT_ID_PREFIX, streemshotId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = createdAt,
        type = WallItem.Type.Streemshot(streemshot)
    )
}

internal fun duplicateStreemshotRevisionWallItem(
    wallItem: WallItem,
    storageUrl: String
): WallItem {
    // Same pattern as the streemshot duplicate. Only the revision's `storageUrl` changes, and
    // items that are not revisions come back untouched.
    wallItem.streemshotRevision?.let {
        return wallItem.copy(
            type = WallItem.Type.StreemshotRevision(
                it.copy(
                    storageUrl = storageUrl
                )
            )
        )
    } ?: run {
        return wallItem
    }
}

internal fun createStreemshotRevisionWallItem(
    id: String,
    ownerUserId: String,
    ownerDeviceId: String,
    createdAt: Timestamp?,
    arElements: List<WallItem.ARElement>? = null,
    storageUrl: String,
    streemshotId: String
): WallItem {
    return WallItem(
        id = if (id.startsWith(WALLITEM_STREEMSHOT_REVISION_ID_PREFIX))
            id
        else
            generateWallItemId(WALLITEM_STREEMSHOT_REVISION_ID_PREFIX, id),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = createdAt,
        type = WallItem.Type.StreemshotRevision(
            WallItem.StreemshotRevision(
                arElements = arElements ?: listOf(),
                storageUrl = storageUrl,
                streemshotId = streemshotId
            )
        )
    )
}

internal fun createUserWallItem(
    name: String,
    avatarUrl: String,
    ownerUserID: String,
    ownerDeviceID: String
): WallItem {

    return WallItem(
        id = "${ownerUserID}:${ownerDeviceID}",
        ownerUserId = ownerUserID,
        ownerDeviceId = ownerDeviceID,
        createdAt = currentTimestamp(),
        type = WallItem.Type.User(
            user = WallItem.User(
                displayName = name,
                avatarUrl = avatarUrl
            )
        )
    )
}

internal fun createCapabilitiesWallItem(
    canSendTrackableTypes: List<TrackableType>,
    canReceiveNonUprightCameraImages: Boolean,
    sendsArScanningRequests: Boolean,
    ownerUserID: String,
    ownerDeviceID: String
): WallItem {

    return WallItem(
        id = generateWallItemId(WALLITEM_CAPABILITIES_PREFIX),
        ownerUserId = ownerUserID,
        ownerDeviceId = ownerDeviceID,
        createdAt = currentTimestamp(),
        type = WallItem.Type.Capabilities(
            capabilities = WallItem.Capabilities(
                canSendTrackableTypes = canSendTrackableTypes,
                canReceiveNonUprightCameraImages = canReceiveNonUprightCameraImages,
                sendsArScanningRequests = sendsArScanningRequests
            )
        )
    )
}

internal fun createArSourceWallItem(
    ownerUserId: String,
    ownerDeviceId: String
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_AR_SOURCE_PREFIX, ownerUserId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ArSource(WallItem.ARSource(WallItem.ARSource.CameraPoseProvider.TWILIO_DATA_TRACK))
    )
}

internal fun createAudioTrackWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    active: Boolean
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_AUDIO_ID_PREFIX, ownerUserId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.AudioTrack(
            WallItem.AudioTrack(
                active
            )
        )
    )
}

internal fun createVideoTrackWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    active: Boolean
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_VIDEO_ID_PREFIX, ownerUserId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.VideoTrack(
            WallItem.VideoTrack(
                active
            )
        )
    )
}

fun createHeartbeatWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    count: Int
): WallItem {
    // One timestamp is read once and used for both `createdAt` and the heartbeat's own time, so
    // the two values are equal.
    val timeNow = currentTimestamp()
    Log.d("WALLITEM", "HEARTBEAT $count")
    return WallItem(
        id = generateWallItemId(WALLITEM_HEARTBEAT_ID_PREFIX, ownerUserId),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = timeNow,
        type = WallItem.Type.Heartbeat(
            WallItem.Heartbeat(
                count,
                timeNow
            )
        )
    )
}

internal fun createTutorialWallItem(tutorial: Tutorial): WallItem {

    return WallItem(
        id = generateWallItemId(WALLITEM_TUTORIAL_ID_PREFIX, tutorial.id),
        ownerUserId = "anonymous",
        ownerDeviceId = "anonymous",
        createdAt = currentTimestamp(),
        type = WallItem.Type.Tutorial(
            tutorial
        )
    )
}

internal fun createGpsWallItemNotFulfilled(
    ownerUserId: String,
    ownerDeviceId: String,
    wallItemId: String,
    status: WallItem.Artifact.Status
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_GPS_ID_PREFIX),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.Artifact(
            WallItem.Artifact(
                inResponseToWallItemId = wallItemId,
                status = status,
                artifactType = WallItem.ArtifactType.GPS_POSITION,
                type = null
            )
        )
    )
}

internal fun createGpsWallItemFulfilled(
    ownerUserId: String,
    ownerDeviceId: String,
    wallItemId: String,
    location: Location,
    formattedAddress: String
): WallItem {

    // Vertical accuracy is read only on API 26 (O) and later. On older devices it stays 0.0.
    var verticalAccuracy = 0.0

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        verticalAccuracy = location.verticalAccuracyMeters.toDouble()
    }

    return WallItem(
        id = generateWallItemId(prefix = WALLITEM_GPS_ID_PREFIX),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.Artifact(
            WallItem.Artifact(
                inResponseToWallItemId = wallItemId,
                status = WallItem.Artifact.Status.FULFILLED,
                artifactType = WallItem.ArtifactType.GPS_POSITION,
                type = WallItem.Artifact.Type.GpsPosition(
                    WallItem.GPSPosition(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        horizontalAccuracy = location.accuracy.toDouble(),
                        altitude = location.altitude,
                        verticalAccuracy = verticalAccuracy,
                        bearing = location.bearing.toDouble(),
                        speed = location.speed.toDouble(),
                        formattedAddressLines = formattedAddress
                    )
                )
            )
        )
    )
}

internal fun createArScanningStatusWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    scanningRequestId: String,
    scanningStatus: TrackableScanningStatus
): WallItem {
    return WallItem(
        id = generateWallItemId(
            WALLITEM_AR_SCANNING_STATUS_PREFIX,
            scanningRequestId,
            WALLITEM_STATUS_SUFFIX
        ),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ArScanningStatus(
            WallItem.ArScanningStatus(
                scanningRequestId,
                scanningStatus,
                StreamingMessageProvider.DATA_TRACK
            )
        )
    )
}

internal fun createArTrackableStatusWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    trackableId: ByteArr,
    trackableStatus: TrackableStatus,
    trackableDefinition: TrackableDefinition
): WallItem {
    return WallItem(
        id = generateWallItemId(
            WALLITEM_TRACKABLE_PREFIX,
            trackableId.toString(),
            WALLITEM_STATUS_SUFFIX
        ),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ArTrackableStatus(
            WallItem.ArTrackableStatus(
                trackableId = trackableId,
                trackableStatus = trackableStatus,
                provider = StreamingMessageProvider.DATA_TRACK,
                trackableDefinition = trackableDefinition
            )
        )
    )
}

internal fun createArAnchorStatusWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    anchorId: String,
    anchorTrackingStatus: AnchorTrackingStatus
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_ANCHOR_PREFIX, anchorId, WALLITEM_STATUS_SUFFIX),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ArAnchorStatus(
            WallItem.ArAnchorStatus(
                anchorId = anchorId,
                trackingStatus = anchorTrackingStatus,
                provider = StreamingMessageProvider.DATA_TRACK
            )
        )
    )
}

internal fun createArSessionStatusWallItem(
    ownerUserId: String,
    ownerDeviceId: String,
    cameraTrackingStatus: CameraTrackingStatus,
    cameraTrackingPausedReason: CameraTrackingPausedReason?,
    worldMappingStatus: WorldMappingStatus?
): WallItem {
    return WallItem(
        id = generateWallItemId(
            WALLITEM_AR_SESSION_STATUS_PREFIX,
            ownerDeviceId,
            WALLITEM_STATUS_SUFFIX
        ),
        ownerUserId = ownerUserId,
        ownerDeviceId = ownerDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ArSessionStatus(
            WallItem.ArSessionStatus(
                cameraTrackingStatus = cameraTrackingStatus,
                cameraTrackingPausedReason = cameraTrackingPausedReason
                    ?: CameraTrackingPausedReason.UNKNOWN,
                worldMappingStatus = worldMappingStatus ?: WorldMappingStatus.UNKNOWN
            )
        )
    )
}

internal fun createArScanningRequestWallItem(
    uniqueId: String? = null,
    currentUserId: String,
    currentDeviceId: String,
    trackableDefinition: TrackableDefinition,
    forUserId: String,
    forDeviceId: String
): WallItem {
    // No `createdAt` is passed here, unlike most factories in this file. The owner is the sender,
    // while `forUserId`/`forDeviceId` name the device asked to scan.
    return WallItem(
        id = createArScanningRequestWallItemId(uniqueId),
        ownerUserId = currentUserId,
        ownerDeviceId = currentDeviceId,
        type = WallItem.Type.ArScanningRequest(
            WallItem.ArScanningRequest(
                forUserId = forUserId,
                forDeviceId = forDeviceId,
                trackableDefinition = trackableDefinition
            )
        )
    )
}

internal fun createArScanningRequestWallItemId(uniqueId: String?): String {
    // Shares the "scanning:" prefix with the status items but ends in ":request". A null
    // `uniqueId` gives "scanning:<uuid>:request", and a given one lets a caller rebuild the same
    // id.
    return generateWallItemId(WALLITEM_AR_SCANNING_STATUS_PREFIX, uniqueId, WALLITEM_REQUEST_SUFFIX)
}

internal fun createArAnchorRequestWallItem(
    anchorId: AnchorId,
    currentUserId: String,
    currentDeviceId: String,
    forUserId: String,
    forDeviceId: String,
    trackableId: ByteArr?,
    pose: Pose,
    trackableType: TrackableType
): WallItem {
    return WallItem(
        id = createArAnchorRequestWallItemId(anchorId.value),
        ownerUserId = currentUserId,
        ownerDeviceId = currentDeviceId,
        type = WallItem.Type.ArAnchorRequest(
            WallItem.ArAnchorRequest(
                forUserId = forUserId,
                forDeviceId = forDeviceId,
                trackableType = trackableType,
                trackableId = trackableId ?: ByteArr.empty,
                anchorId = anchorId.value,
                requestedPose = pose
            )
        )
    )
}

internal fun createArAnchorRequestWallItemId(anchorId: String): String {
    // The named `prefix` argument sits in its own position, so the following positional arguments
    // still bind to `id` and `suffix`.
    return generateWallItemId(prefix = WALLITEM_ANCHOR_PREFIX, anchorId, WALLITEM_REQUEST_SUFFIX)
}

internal fun createCatalogItemWallItem(
    wallItemId: String,
    currentUserId: String,
    currentDeviceId: String,
    catalogItemId: String,
    billboard: Boolean,
    onCamera: Boolean,
    onGlass: Boolean,
    type: CatalogItem.Type<*>
): WallItem {
    return WallItem(
        id = wallItemId,
        ownerUserId = currentUserId,
        ownerDeviceId = currentDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.CatalogItem(
            CatalogItem(
                id = catalogItemId,
                billboard = billboard,
                onCamera = onCamera,
                onGlass = onGlass,
                type = type
            )
        )
    )
}

internal fun createElementGroupWallItem(
    wallItemId: String,
    currentUserId: String,
    currentDeviceId: String,
    elementGroupId: String,
    anchorId: AnchorId,
    elements: List<ElementGroup.ElementPresentation>,
    offset: Transform?,
    focalPoint: Point?
): WallItem {
    // The caller's wallItemId is used as it is. The anchor is referenced by its id string.
    return WallItem(
        id = wallItemId,
        ownerUserId = currentUserId,
        ownerDeviceId = currentDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.ElementGroup(
            ElementGroup(
                id = elementGroupId,
                anchorId = anchorId.value,
                elements = elements,
                offset = offset,
                focalPoint = focalPoint
            )
        )
    )
}

internal fun createLanvarioShotRequest(
    currentUserId: String,
    currentDeviceId: String,
    requestedOfUserId: String,
    requestedOfDeviceId: String
): WallItem {
    return WallItem(
        id = generateWallItemId(WALLITEM_STREEMSHOT_REQUEST_ID_PREFIX),
        ownerUserId = currentUserId,
        ownerDeviceId = currentDeviceId,
        createdAt = currentTimestamp(),
        type = WallItem.Type.StreemshotRequest(
            WallItem.StreemshotRequest(
                streemshotId = generateWallItemId(WALLITEM_STREEMSHOT_ID_PREFIX),
                requestedOfUserId = requestedOfUserId,
                requestedOfDeviceId = requestedOfDeviceId
            )
        )
    )
}
