/*
 * Closed set of tracking updates: start or stop scanning under a request id, and add, update or
 * remove anchors keyed by anchor id.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition

/**
 * Sealed, so a when over these cases can be exhaustive without else.
 */
internal sealed class ArTrackingUpdate {
    data class StartScanning(
        val requestId: String,
        val trackableDefinition: TrackableDefinition
    ) : ArTrackingUpdate()

    data class StopScanning(
        val requestId: String
    ) : ArTrackingUpdate()

    data class AddAnchor(
        val anchorId: AnchorId,
        val trackableId: TrackableId,
        val pose: Pose
    ) : ArTrackingUpdate()

    data class RemoveAnchor(
        val anchorId: AnchorId
    ) : ArTrackingUpdate()

    data class UpdateAnchor(
        val anchorId: AnchorId,
        val trackableId: TrackableId,
        val pose: Pose
    ) : ArTrackingUpdate()
}
