package pro.lanvario.sdk.internal.util

import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.Trackable

/**
 * Data object representing a hit on a given feature point. Note that these are nothing like
 * the hit test points that are returned by a ArCore Frame object, since
 * these are results we calculate ourselves
 */
data class FeaturePointHitTestResult(
  val pose: Pose,
  val featurePointHit: Trackable,
  val distanceToOrigin: Float,
  val isInNarrowCone: Boolean
)
