/*
 * Holds room feature flags and camera state; a non-null camera subject means the camera is shown,
 * and switching swaps PERSON and WORLD.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.model.proto.WallItem.VideoTrack.CameraSubject

data class RoomComponents(
    val cameraSubject: CameraSubject? = null,
    val callControls: Boolean = false,
    val remoteLanvario: Boolean = false,
    val tutorial: Boolean = false,
    val startingTutorialId: String = "",
)

fun RoomComponents.shouldShowCamera(): Boolean {
    return cameraSubject != null
}

/**
 * Returns a copy, so the original is unchanged; any other subject, including null, becomes null,
 * so a hidden camera stays hidden.
 */
fun RoomComponents.switchedCamera(): RoomComponents {
    return copy(
        cameraSubject = when {
            cameraSubject == CameraSubject.PERSON -> CameraSubject.WORLD
            cameraSubject == CameraSubject.WORLD -> CameraSubject.PERSON
            else -> null
        }
    )
}
