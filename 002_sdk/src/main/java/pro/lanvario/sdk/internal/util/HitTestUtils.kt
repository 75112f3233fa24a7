/*
 * Finds the feature points nearest a touch by casting a ray from the scene camera through the
 * touch point. Each point is projected onto that ray. Points are dropped if their projected
 * distance falls outside the min/max bounds, or if their direction from the ray origin lies
 * outside the wide cone. The remaining points are sorted narrow-cone first, then by distance, and
 * cut to maxResults.
 */
package pro.lanvario.sdk.internal.util

import android.view.MotionEvent
import pro.lanvario.ar.sceneform.Scene
import pro.lanvario.ar.sceneform.collision.Ray
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.sdk.internal.extensions.toList
import kotlin.math.acos

/**
 * Cone angles are full opening angles; toMaxAngleRadians halves them, so 12 degrees allows 6
 * degrees either side of the ray.
 */
private const val DEFAULT_NARROW_ANGLE_DEGREES = 12.0f
private const val DEFAULT_WIDE_ANGLE_DEGREES = 90.0f
private const val DEFAULT_MIN_DISTANCE_METERS = 0.05f
private const val DEFAULT_MAX_DISTANCE_METERS = 10.0f
private const val DEFAULT_MAX_RESULTS = 1

fun hitTestForFeaturePoints(
  hitEvent: MotionEvent,
  narrowConeOpeningAngleDegrees: Float = DEFAULT_NARROW_ANGLE_DEGREES,
  wideConeOpeningAngleDegrees: Float = DEFAULT_WIDE_ANGLE_DEGREES,
  minDistanceMeters: Float = DEFAULT_MIN_DISTANCE_METERS,
  maxDistanceMeters: Float = DEFAULT_MAX_DISTANCE_METERS,
  maxResults: Int = DEFAULT_MAX_RESULTS,
  featurePoints: List<Trackable>,
  scene: Scene
): List<FeaturePointHitTestResult> {

  val results: MutableList<FeaturePointHitTestResult> = mutableListOf()

  val ray: Ray = scene.camera.screenPointToRay(hitEvent.x, hitEvent.y)

  val maxNarrowAngle = narrowConeOpeningAngleDegrees.toMaxAngleRadians()
  val maxWideAngle = wideConeOpeningAngleDegrees.toMaxAngleRadians()

  featurePoints.forEach { featurePoint: Trackable ->

    featurePoint.pose?.position?.let { featurePointPos ->
      val featurePointVector = Vector3(
          featurePointPos[0],
          featurePointPos[1],
          featurePointPos[2]
      )

      val originToFeaturePoint = featurePointVector.minus(ray.origin)

      // The dot product gives how far the point lies along the ray direction, so this is the
      // closest point on the ray's line to the feature point.
      val hitTestResult = ray.origin.plus(ray.direction.scaled(
          Vector3.dot(ray.direction, originToFeaturePoint)
      ))

      // A length is never negative, so a point behind the camera can still pass the distance
      // check; the cone check below rejects it.
      val hitTestResultDistance = hitTestResult.minus(ray.origin).length()

      val hitTestResultPose = Pose(
          rotation = listOf(0f, 0f, 0f),
          position = hitTestResult.toList()
      )

      if (hitTestResultDistance < minDistanceMeters || hitTestResultDistance > maxDistanceMeters) {
        return@forEach
      }

      val originToFeatureNormalized = originToFeaturePoint.normalized()
      val dot = Vector3.dot(ray.direction, originToFeatureNormalized)
      // Example with the default wide angle of 90 degrees: the limit is pi/4, so a point 50
      // degrees off the ray is skipped.
      val angleBetweenRayAndFeature = acos(dot)

      if (angleBetweenRayAndFeature > maxWideAngle) {
        return@forEach
      }

      results.add(
          FeaturePointHitTestResult(
              pose = hitTestResultPose,
              featurePointHit = featurePoint,
              distanceToOrigin = hitTestResultDistance,
              isInNarrowCone = angleBetweenRayAndFeature <= maxNarrowAngle
          )
      )
    }
  }
  // we first order by "is in the narrow cone" because the results that are in the narrow cone
  // will be selected before those that are in a wider cone.

  val sortedResults = results.sortedWith(
      compareBy<FeaturePointHitTestResult> {
        // Booleans sort false before true, so reversing puts narrow-cone hits first; thenBy after
        // the reversal keeps distances ascending.
        it.isInNarrowCone
      }
          .reversed()
          .thenBy { it.distanceToOrigin }
  )
  // With the default maxResults of 1, this returns the single preferred hit, or an empty list when
  // no point passed.
  return sortedResults.subList(0, minOf(maxResults, sortedResults.size))
}

fun Vector3.minus(subtrahend: Vector3): Vector3 {
  return Vector3.subtract(this, subtrahend)
}

fun Vector3.plus(addend: Vector3): Vector3 {
  return Vector3.add(this, addend)
}

// half of the cone opening angle (capped at 360 degrees), converted to radians
fun Float.toMaxAngleRadians(): Double {
  // Example: 90 degrees becomes 45, then pi/4 radians.
  val min = minOf(this, 360.0f) / 2
  return min / 180.0f * Math.PI
}
