package pro.lanvario.sdk.internal.util

import android.hardware.SensorEvent

import kotlin.math.atan2
import kotlin.math.roundToInt

private const val X_AXIS_INDEX = 0
private const val Y_AXIS_INDEX = 1
private const val Z_AXIS_INDEX = 2

private const val ORIENTATION_UNKNOWN = -1

/**
 * Contains logic that rounds the new rotation angle to the one in the set of {Orientation}.
 * @param newRotationDeg new rotation angle in degrees
 * @param currentOrientation current orientation value in {Orientation} Enum
 */
internal fun calculateRoundedRotation(
    newRotationDeg: Int,
    currentOrientation: Orientation
): Orientation {
    // -1 (unknown) and anything above 315 map to PORTRAIT. In the 166–195 band the current
    // orientation is kept, so a device held upside down does not flip.
    return when {
        newRotationDeg <= 45 || newRotationDeg > 315 -> Orientation.PORTRAIT
        46 <= newRotationDeg && 165 >= newRotationDeg -> Orientation.LANDSCAPE_RIGHT
        166 <= newRotationDeg && 195 >= newRotationDeg -> currentOrientation
        196 <= newRotationDeg && 315 >= newRotationDeg -> Orientation.LANDSCAPE_LEFT
        else -> currentOrientation
    }
}

/**
 * Calculates the rotation angle in degrees from the values of the [SensorEvent].
 * @param event SensorEvent
 * @return new rotation angle in degrees in [0, 360), or [ORIENTATION_UNKNOWN]
 */
internal fun calculateNewRotationDegree(event: SensorEvent): Int {
    var newOrientation = ORIENTATION_UNKNOWN
    // 180/π, converting radians to degrees.
    val oneEightyOverPi = 57.29577957855f
    val x = -event.values[X_AXIS_INDEX]
    val y = -event.values[Y_AXIS_INDEX]
    val z = -event.values[Z_AXIS_INDEX]
    val magnitude = x * x + y * y
    // Don't trust the angle if the magnitude is small compared to the z value
    if (magnitude * 4 >= z * z) {
        val angle = atan2(-y.toDouble(), x.toDouble()).toFloat() * oneEightyOverPi
        // Upright, y is about -9.8 and x is 0, so atan2 gives 90° and the result is 0.
        newOrientation = 90 - angle.roundToInt()
        while (newOrientation >= 360) {
            newOrientation -= 360
        }
        while (newOrientation < 0) {
            newOrientation += 360
        }
    }
    return newOrientation
}
