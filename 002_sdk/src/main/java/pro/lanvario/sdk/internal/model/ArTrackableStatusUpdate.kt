/*
 * Groups a trackable, its definition and its status into one value so the three travel together as
 * a single update.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus

internal data class ArTrackableStatusUpdate(
    val trackable: Trackable,
    val trackableDefinition: TrackableDefinition,
    val trackableStatus: TrackableStatus
)
