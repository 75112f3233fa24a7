/*
 * Base view model for a tutorial scanning step. It reads a TutorialAnchor from the launch
 * arguments, then exposes Rx streams for the anchor's instruction text and overlay image. It also
 * exposes status, error and camera-active values mapped from the AR session status. The anchor is
 * read first because the instruction streams use it during construction, and subclasses may
 * override the open streams.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.ViewModel

import io.reactivex.Observable

import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.extensions.getProto
import pro.lanvario.sdk.internal.extensions.toStringResource
import pro.lanvario.sdk.internal.model.RoomStringId
import pro.lanvario.sdk.internal.util.lanvarioFileInputStream

internal abstract class TutorialScanningViewModel(
    application: Application,
    args: Bundle?,
    protected val arController: ArController,
    roomController: RoomController
) : ViewModel() {

    sealed class TextState {
        object Invisible : TextState()
        data class Visible(val text: String) : TextState()
    }

    companion object {

        const val ARG_TUTORIAL_ANCHOR = "pro.lanvario.sdk.ARG_TUTORIAL_ANCHOR"

        internal val TAG = TutorialScanningViewModel::class.simpleName
    }

    /**
     * Construction throws IllegalArgumentException when args is null or holds no anchor under
     * ARG_TUTORIAL_ANCHOR.
     */
    protected val anchor: TutorialAnchor =
        args?.getProto(ARG_TUTORIAL_ANCHOR, TutorialAnchor)
            ?: throw IllegalArgumentException("TutorialScanningViewModel started without specifying an anchor")

    /**
     * Missing instructions fall back to an empty RoomStringId rather than null, so the lookup
     * still runs.
     */
    open val instructionText: Observable<String> = roomController
        .getRoomStringContent(RoomStringId(anchor.instructions?.textId ?: ""))
        .toObservable()
    open val instructionOverlay: Observable<Drawable> = Observable.just(
        anchor.instructions?.overlayImage ?: ""
    ).filter {
        // A blank or absent overlay path is filtered out, so the stream completes without emitting
        // a drawable.
        it.isNotBlank()
    }.concatMapSingle {
        lanvarioFileInputStream(application, it)
    }.map {
        BitmapDrawable(application.resources, it)
    }
    /**
     * Every tracking status other than NORMAL, including PAUSED and STOPPED, shows the
     * waiting-for-camera string.
     */
    open val statusText: Observable<String> = arController.arSessionStatus.map { status ->
        when (status.cameraTrackingStatus) {
            CameraTrackingStatus.NORMAL -> application.getString(R.string.tutorial_step_scanning_scanning)
            CameraTrackingStatus.PAUSED, CameraTrackingStatus.STOPPED -> application.getString(
                R.string.tutorial_step_scanning_waiting_for_camera
            )
            else -> application.getString(
                R.string.tutorial_step_scanning_waiting_for_camera
            )
        }
    }
    val errorText: Observable<TextState> = arController.arSessionStatus.map { status ->
        val reason = status.cameraTrackingPausedReason
        val reasonStringResourceId = reason.toStringResource()
        // Pause reasons with no mapped string resource hide the error text instead of showing an
        // empty message.
        if (reasonStringResourceId == null) {
            TextState.Invisible
        } else {
            val text = application.getString(reasonStringResourceId)
            Log.d(TAG, "Camera tracking failure: $text")
            TextState.Visible(text)
        }
    }

    /**
     * True only while tracking is NORMAL, matching the scanning text in statusText.
     */
    protected val isCameraActive: Observable<Boolean> = arController.arSessionStatus.map {
        it.cameraTrackingStatus == CameraTrackingStatus.NORMAL
    }

}
