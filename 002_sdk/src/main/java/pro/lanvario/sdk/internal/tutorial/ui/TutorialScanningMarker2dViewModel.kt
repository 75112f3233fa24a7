package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.os.Bundle
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController

/**
 * The view model for [TutorialScanningMarker2dFragment].
 */
internal class TutorialScanningMarker2dViewModel(
    application: Application,
    args: Bundle?,
    arController: ArController,
    roomController: RoomController) :
        TutorialScanningViewModel(application, args, arController, roomController)
