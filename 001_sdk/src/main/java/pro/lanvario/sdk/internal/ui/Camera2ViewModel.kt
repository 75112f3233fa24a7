/*
 * Gives the camera screen access to the room controller held in the Koin ROOM scope. The scope is
 * looked up by name and the controller is resolved in property initializers, so both must be in
 * place before construction. The four observable fields are read from the controller once, and
 * every method forwards its arguments to the RoomController method of the same name and returns
 * its result. Instances come only from the companion factory, because the constructor is private.
 */
package pro.lanvario.sdk.internal.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.wall.TypedWallItem

class Camera2ViewModel private constructor() : ViewModel(), LanvarioKoinComponent {
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val roomController: RoomController = roomScope.get()

    val remoteLanvarioActive: Observable<Boolean> = roomController.remoteLanvarioActive
    val streemshotRequest:
            Observable<TypedWallItem<WallItem.StreemshotRequest>> = roomController.streemshotRequest
    val showCameraView: Observable<Boolean> = roomController.showCameraView
    val orientationValue: Observable<Orientation> = roomController.orientationValue


    fun publishTracks(videoCapturer: VideoCapturer) = roomController.publishTracks(videoCapturer)

    fun unpublishTracks() = roomController.unpublishTracks()

    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem.StreemshotRequest>,
        imageData: ByteArray,
        imageDimensions: Size
    ) = roomController.uploadStreemshot(
        streemshotRequest,
        imageData, imageDimensions = imageDimensions
    )

    fun sendCameraFrameInfo(cameraFrame: CameraFrame) = roomController.sendCameraFrameInfo(cameraFrame)

    fun onException(e: Throwable) = roomController.onException(e)

    companion object :
        SavedStateAware.Factory<Camera2ViewModel> {
        // Ignores both bundles: each call builds a fresh instance bound to whatever ROOM scope
        // Koin holds at that moment.
        override fun fromArgsAndSavedState(
            args: Bundle?,
            savedState: Bundle?
        ): Camera2ViewModel {
            return Camera2ViewModel()
        }
    }
}
