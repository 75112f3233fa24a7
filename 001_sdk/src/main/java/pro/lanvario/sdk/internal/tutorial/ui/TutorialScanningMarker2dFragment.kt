/*
 * Scanning screen for 2D markers that uses its own layout. newInstance(anchor) checks that the
 * anchor's trackable is Marker2d and throws otherwise, while newInstance(args) attaches a given
 * bundle without any check.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import kotlin.jvm.JvmStatic
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R

internal class TutorialScanningMarker2dFragment :
    TutorialScanningFragment<TutorialScanningMarker2dViewModel>(
        TutorialScanningMarker2dViewModel::class,
        R.layout.tutorial_scanning_marker_2d_fragment
    ) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?) = TutorialScanningMarker2dFragment().apply {
            arguments = args
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningMarker2dFragment {
            // The type argument fixes which trackable type buildBundle accepts.
            return newInstance(buildBundle<TrackableDefinition.Type.Marker2d>(anchor))
        }
    }
}
