/*
 * Adapts the base scanning view model for static anchors. The scanner button, the instruction text
 * and the blanking of the status text all follow isCameraActive. Pressing the button tells the AR
 * controller that the tutorial anchor is tracking normally.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.os.Bundle

import io.reactivex.Observable
import io.reactivex.rxkotlin.withLatestFrom

import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.model.AnchorId

internal class TutorialScanningStaticViewModel(
    application: Application,
    args: Bundle?,
    arController: ArController,
    roomController: RoomController
) : TutorialScanningViewModel(application, args, arController, roomController) {

    /**
     * This is the same stream as isCameraActive, so the button is visible exactly when the static
     * instruction would be shown.
     */
    val staticScannerButtonVisible: Observable<Boolean> =
        isCameraActive

    override val instructionText: Observable<String> =
        super.instructionText.switchIfEmpty(

            isCameraActive.map { cameraActive ->
                when {
                    cameraActive -> application.getString(R.string.tutorial_step_scanning_static)
                    else -> ""
                }
            }

        )

    /**
     * Emits only when isCameraActive emits after super.statusText has produced a value. An active
     * camera blanks the status text.
     */
    override val statusText: Observable<String> =
        isCameraActive.withLatestFrom(super.statusText) { cameraActive, statusText ->
            when {
                cameraActive -> ""
                else -> statusText
            }
        }

    /**
     * Sets the tutorial anchor's status to NORMAL without checking camera state or the current
     * status, so repeated presses send repeated updates.
     */
    fun staticScannerButtonPressed() {
        val id = AnchorId(anchor.anchorId)
        arController.updateAnchorStatus(id, AnchorTrackingStatus.NORMAL)
    }
}
