/*
 * Turns accelerometer readings into a screen orientation and maps that orientation to a layout
 * scene id. calculateNewRotationDegree yields a tilt angle from 0 to 359, or -1 when the device
 * lies too flat. calculateRoundedRotation then snaps that angle to PORTRAIT or to one landscape
 * side.
 */
package pro.lanvario.sdk.internal.util

import android.hardware.SensorEvent

import pro.lanvario.sdk.R

import kotlin.math.atan2
import kotlin.math.roundToInt

private const val X_AXIS_INDEX = 0
private const val Y_AXIS_INDEX = 1
private const val Z_AXIS_INDEX = 2

private const val ORIENTATION_UNKNOWN = -1

fun calculateRoundedRotation(
    newRotationDeg: Int,
    currentOrientation: Orientation
): Orientation {
    // Anything outside 46..315 gives PORTRAIT, including -1; for example, 30 gives PORTRAIT, 100
    // gives LANDSCAPE_RIGHT, and 180 keeps currentOrientation.
    return if (newRotationDeg in 46..315) {
        when (newRotationDeg) {
            in 46..165 -> Orientation.LANDSCAPE_RIGHT
            in 166..195 -> currentOrientation
            in 196..315 -> Orientation.LANDSCAPE_LEFT
            else -> currentOrientation
        }
    } else {
        Orientation.PORTRAIT
    }
}

fun calculateNewRotationDegree(event: SensorEvent): Int {
    var newRotationDeg = ORIENTATION_UNKNOWN
    val values = event.values
    val x = -values[X_AXIS_INDEX]
    val y = -values[Y_AXIS_INDEX]
    val z = -values[Z_AXIS_INDEX]
    val magnitude = x * x + y * y
    // Don't trust the angle if the magnitude is small compared to the z value
    if (magnitude * 4 >= z * z) {
        val oneEightyOverPi = 57.29577957855f
        val angle = atan2(-y.toDouble(), x.toDouble()).toFloat() * oneEightyOverPi
        // For an upright device, values (0, 9.8, 0) give atan2(9.8, 0)=90°, so the result is 0
        // (portrait).
        newRotationDeg = 90 - angle.roundToInt()
        while (newRotationDeg >= 360) {
            newRotationDeg -= 360
        }
        // Since 90 minus the angle falls in -90..270, an angle of 135 gives -45, which wraps to
        // 315.
        while (newRotationDeg < 0) {
            newRotationDeg += 360
        }
    }
    return newRotationDeg
}

fun getSceneIdForOrientation(orientation: Orientation) =
    when(orientation) {
        Orientation.PORTRAIT -> R.id.pill_collapsed_portrait
        Orientation.LANDSCAPE_LEFT -> R.id.pill_collapsed_landscape_left
        Orientation.LANDSCAPE_RIGHT -> R.id.pill_collapsed_landscape_right
    }
