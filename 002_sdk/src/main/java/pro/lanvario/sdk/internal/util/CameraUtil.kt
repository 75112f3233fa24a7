package pro.lanvario.sdk.internal.util

import pro.lanvario.model.proto.CameraFrame.FrameSide
import pro.lanvario.model.proto.WallItem.VideoTrack.CameraSubject

internal fun calculateCameraFrameUpSide(
  orientation: Orientation,
  cameraSensorOrientation: Int,
  cameraSubject: CameraSubject
): FrameSide {
  // for an environment-facing (world-facing) camera, the device rotates in the expected way
  // therefore one just needs to map from the device orientation to the camera sensor orientation
  // the orientation + sensor orientation combination leads to a rotation value
  // that needs to be subtracted to get the up direction in a frame of 0 degree (FrameSide.TOP)
  //
  // for a user-facing (self) camera, the left and the right direction gets mirrored
  // therefore switch those directions
  val mapped = when {
    cameraSubject == CameraSubject.WORLD -> orientation
    // Only the two landscape values swap for a user-facing camera. PORTRAIT maps to itself for
    // either camera.
    orientation == Orientation.LANDSCAPE_RIGHT -> Orientation.LANDSCAPE_LEFT
    orientation == Orientation.LANDSCAPE_LEFT -> Orientation.LANDSCAPE_RIGHT
    else -> orientation
  }
  // calculate the corresponding device orientation in degree
  val orientationDegree = when (mapped) {
    Orientation.PORTRAIT -> 180
    Orientation.LANDSCAPE_RIGHT -> 270
    Orientation.LANDSCAPE_LEFT -> 90
  }
  // use the rotation for the camera frame that compensates the camera sensor orientation and the device orientation
  return when ((cameraSensorOrientation - orientationDegree + 360) % 360) {
    // Kotlin's % keeps the sign of the dividend, so +360 keeps the result in 0..359 for sensor
    // values 0..359. Sensor 90 in PORTRAIT gives (90 - 180 + 360) % 360 = 270, which is LEFT.
    0 -> FrameSide.TOP
    90 -> FrameSide.RIGHT
    180 -> FrameSide.BOTTOM
    270 -> FrameSide.LEFT
    // should never happen
    else -> FrameSide.RIGHT
  }
}

/**
 * This matches the WORLD case above, with no left/right mirroring for a user-facing camera.
 */
internal fun calculateCameraFrameUpSide(
  orientation: Orientation,
  cameraSensorOrientation: Int
): FrameSide {
  // the orientation + sensor orientation combination leads to a rotation value
  // that needs to be subtracted to get the up direction in a frame of 0 degree (FrameSide.TOP)
  // calculate the corresponding device orientation in degree
  val orientationDegree = when (orientation) {
    Orientation.PORTRAIT -> 180
    Orientation.LANDSCAPE_RIGHT -> 270
    Orientation.LANDSCAPE_LEFT -> 90
  }
  // use the rotation for the camera frame that compensates the camera sensor orientation and the device orientation
  return when ((cameraSensorOrientation - orientationDegree + 360) % 360) {
    0 -> FrameSide.TOP
    90 -> FrameSide.RIGHT
    180 -> FrameSide.BOTTOM
    270 -> FrameSide.LEFT
    // should never happen
    else -> FrameSide.RIGHT
  }
}
