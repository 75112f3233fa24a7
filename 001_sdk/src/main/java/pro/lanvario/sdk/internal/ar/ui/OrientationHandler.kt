/*
 * On each Orientation received, works out which side of the camera frame is up and stores it in
 * the fragment's imageUpside.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.util.calculateCameraFrameUpSide

internal class OrientationHandler(private val fragment: ArFragment) : (Orientation) -> Unit {
    override fun invoke(orientation: Orientation) {
        fragment.imageUpside = calculateCameraFrameUpSide(orientation, fragment.cameraManager)
    }
}
