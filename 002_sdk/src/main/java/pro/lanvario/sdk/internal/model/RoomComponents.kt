package pro.lanvario.sdk.internal.model

import pro.lanvario.model.proto.WallItem.VideoTrack.CameraSubject

/**
 * A null cameraSubject means no camera is shown. Every other component defaults to off.
 */
data class RoomComponents(
    val cameraSubject: CameraSubject? = null,
    val callControls: Boolean = false,
    val remoteLanvario: Boolean = false,
    val tutorial: Boolean = false,
    val startingTutorialId: String = "",
)
