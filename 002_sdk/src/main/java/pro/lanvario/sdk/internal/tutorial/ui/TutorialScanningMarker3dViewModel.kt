/*
 * Subclasses TutorialScanningViewModel without overriding anything, so every stream and action it
 * exposes is inherited unchanged from that base class.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.os.Bundle

import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController

internal class TutorialScanningMarker3dViewModel(
    application: Application,
    args: Bundle?,
    arController: ArController,
    roomController: RoomController
) : TutorialScanningViewModel(application, args, arController, roomController)
