/*
 * Backs the camera screen. It exposes Rx streams about the remote session, picture-in-picture
 * state and frame orientation, and forwards track publishing, streemshot uploads, frame info and
 * errors to the room controller. The streams built from the room controller single store the
 * resolved controller as a side effect. The forwarding methods therefore only act once one of
 * those streams has been subscribed and the single has succeeded. Device orientation from the
 * session controller is combined with the sensor orientation pushed in through
 * updateSensorOrientation to decide which side of a frame is up.
 */
package pro.lanvario.sdk.internal.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.util.calculateCameraFrameUpSide
import pro.lanvario.sdk.internal.wall.TypedWallItem

internal class Camera2ViewModel private constructor() : ViewModel(), LanvarioKoinComponent {
    /**
     * Args and saved state are ignored, so each call builds a fresh instance with nothing
     * restored.
     */
    companion object : SavedStateAware.Factory<Camera2ViewModel> {
        override fun fromArgsAndSavedState(
            args: Bundle?,
            savedState: Bundle?
        ): Camera2ViewModel {
            return Camera2ViewModel()
        }
    }
    private val TAG = javaClass.simpleName
    private val sessionController = getKoin().get<SessionController>()

    /**
     * doOnSuccess only runs when something subscribes to this single, which happens through the
     * streams below; each such subscriber triggers its own upstream subscription and reassigns the
     * field.
     */
    private val roomController: Single<RoomController> =
        sessionController.roomController.doOnSuccess { _roomController = it }
    // Set once the room controller has been resolved; calls before that are ignored.
    private var _roomController: RoomController? = null
    val remoteLanvarioActive: Observable<Boolean> =
        roomController
            .flatMapObservable { it.remoteLanvarioActive }

    val alwaysSendFramesUpright: Observable<Boolean> =
        roomController.flatMapObservable { it.remoteLanvarioController }
            .flatMap { it.alwaysSendFramesUpright }

    val streemshotRequest: Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>> =
        roomController.flatMapObservable { it.streemshotRequest }

    val showCameraView: Observable<Boolean> =
        sessionController.showCameraView

    private val inSystemPip: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * Starts as true because inSystemPip defaults to false; entering picture-in-picture makes it
     * emit false.
     */
    val showToolView: Observable<Boolean> =
            inSystemPip.map { !it }

    private val sensorOrientation: BehaviorSubject<Int> =
            BehaviorSubject.create()
    /**
     * Emits nothing until updateSensorOrientation has been called at least once, since
     * sensorOrientation has no default value, and always treats the camera as world-facing.
     */
    val imageUpside: Observable<CameraFrame.FrameSide> =
            Observables.combineLatest(sessionController.orientationValue, sensorOrientation).map {(deviceOrientation, sensorOrientation) -> calculateCameraFrameUpSide(deviceOrientation, sensorOrientation, WallItem.VideoTrack.CameraSubject.WORLD)}

    val orientationValue : Observable<Orientation> = sessionController.orientationValue


    fun onSystemPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        inSystemPip.onNext(isInPictureInPictureMode)
    }

    fun updateSensorOrientation(newSensorOrientation: Int) {
        sensorOrientation.onNext(newSensorOrientation)
    }

    fun publishTracks(videoCapturer: VideoCapturer) {
        _roomController?.publishTracks(videoCapturer)
    }

    fun unpublishTracks() {
        _roomController?.unpublishTracks()
    }

    /**
     * Yields null when the room controller has not been resolved yet.
     */
    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem, WallItem.StreemshotRequest>,
        imageData: ByteArray,
        streemshot: WallItem.Streemshot
    ) = _roomController?.uploadStreemshot(streemshotRequest, imageData, streemshot)

    fun sendCameraFrameInfo(cameraFrame: CameraFrame) {
        _roomController?.sendCameraFrameInfo(cameraFrame)
    }

    fun onException(e: Throwable) {
        _roomController?.onException(e)
    }
}
