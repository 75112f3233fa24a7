/*
 * Scanning screen for 3D markers that uses the generic tutorial_scanning_fragment layout.
 * newInstance(anchor) rejects anchors whose trackable is not Marker3d, while newInstance(args)
 * passes any bundle through unchecked.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import kotlin.jvm.JvmStatic
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R

internal class TutorialScanningMarker3dFragment :
    TutorialScanningFragment<TutorialScanningMarker3dViewModel>(
        TutorialScanningMarker3dViewModel::class,
        R.layout.tutorial_scanning_fragment
    ) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?) = TutorialScanningMarker3dFragment().apply {
            arguments = args
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningMarker3dFragment {
            // Marker3d here must agree with what the Marker3d view model reads from the anchor
            // argument.
            return newInstance(buildBundle<TrackableDefinition.Type.Marker3d>(anchor))
        }
    }
}
