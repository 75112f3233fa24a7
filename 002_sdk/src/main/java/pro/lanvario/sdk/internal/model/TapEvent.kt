/*
 * Pairs a tapped trackable with the pose given with the tap.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.Trackable

data class TapEvent(
    val trackable: Trackable,
    val pose: Pose,
)
