/*
 * A scanning fragment for anchors whose trackable is a 2D marker, using its own marker-2d layout.
 * newInstance(anchor) builds the arguments with buildBundle, which throws IllegalArgumentException
 * for any other trackable type.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R

internal class TutorialScanningMarker2dFragment : TutorialScanningFragment<TutorialScanningMarker2dViewModel>(
    TutorialScanningMarker2dViewModel::class, R.layout.tutorial_scanning_marker_2d_fragment) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): TutorialScanningMarker2dFragment {
            val fragment = TutorialScanningMarker2dFragment()
            // Arguments go through the setter rather than a constructor, so the fragment still has
            // them when the system recreates it with its no-arg constructor.
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningMarker2dFragment {
            return newInstance(buildBundle<TrackableDefinition.Type.Marker2d>(anchor))
        }
    }
}
