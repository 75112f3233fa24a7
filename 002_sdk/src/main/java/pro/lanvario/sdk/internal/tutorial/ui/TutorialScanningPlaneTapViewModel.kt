/*
 * Adapts the base scanning view model for the plane-tap step by deriving instruction and status
 * text from isCameraActive. While the camera is active, the tap prompt replaces the status text.
 * While it is inactive, the base status text shows instead.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.os.Bundle

import io.reactivex.Observable
import io.reactivex.rxkotlin.withLatestFrom

import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController

internal class TutorialScanningPlaneTapViewModel(
    application: Application,
    args: Bundle?,
    arController: ArController,
    roomController: RoomController
) : TutorialScanningViewModel(application, args, arController, roomController) {

    /**
     * switchIfEmpty only subscribes to the camera fallback if the base instruction stream
     * completes without emitting. In that case an active camera yields the tap prompt and an
     * inactive one yields an empty string.
     */
    override val instructionText: Observable<String> =
        super.instructionText.switchIfEmpty(

            isCameraActive.map { cameraActive ->
                when {
                    cameraActive -> application.getString(R.string.tutorial_step_scanning_tap)
                    else -> ""
                }
            }

        )

    /**
     * withLatestFrom emits only on isCameraActive emissions. Camera values that arrive before
     * super.statusText has emitted once are dropped.
     */
    override val statusText: Observable<String> =
        isCameraActive.withLatestFrom(super.statusText) { cameraActive, statusText ->
            when {
                cameraActive -> ""
                else -> statusText
            }
        }
}
