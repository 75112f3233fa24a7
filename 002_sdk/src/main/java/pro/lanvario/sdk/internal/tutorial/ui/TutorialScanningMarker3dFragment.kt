/*
 * A scanning fragment for anchors whose trackable is a 3D marker, using the shared
 * tutorial_scanning_fragment layout. newInstance(anchor) rejects other trackable types through
 * buildBundle's IllegalArgumentException.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R

internal class TutorialScanningMarker3dFragment : TutorialScanningFragment<TutorialScanningMarker3dViewModel>(
    TutorialScanningMarker3dViewModel::class, R.layout.tutorial_scanning_fragment) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): TutorialScanningMarker3dFragment {
            val fragment = TutorialScanningMarker3dFragment()
            // Arguments are set through the setter so they survive when the system recreates the
            // fragment with its no-arg constructor.
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningMarker3dFragment {
            return newInstance(buildBundle<TrackableDefinition.Type.Marker3d>(anchor))
        }
    }
}
