/*
 * Builds the plane-tap scanning tutorial fragment, bound to TutorialScanningPlaneTapViewModel and
 * the shared scanning layout. The anchor factory checks the trackable type, stores the anchor in a
 * new argument bundle and then calls the bundle factory.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle

import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.putProto

internal class TutorialScanningPlaneTapFragment : TutorialScanningFragment<TutorialScanningPlaneTapViewModel>(
    cls = TutorialScanningPlaneTapViewModel::class,
    layoutRes = R.layout.tutorial_scanning_fragment
) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): TutorialScanningPlaneTapFragment {
            return TutorialScanningPlaneTapFragment().apply { arguments = args }
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningPlaneTapFragment {
            val args = Bundle()

            // The safe call turns a missing trackable into a null type, which fails the is check,
            // so both a missing trackable and a non-Plane type throw IllegalArgumentException
            // before any fragment is created.
            require(anchor.trackable?.type is TrackableDefinition.Type.Plane) {
                "TutorialScanningViewModel requires anchors of type: ${TrackableDefinition.Type.Plane::class.java.simpleName}"
            }

            // The key is written as a literal here, so any reader of the anchor must use exactly
            // the same string.
            args.putProto("pro.lanvario.sdk.ARG_TUTORIAL_ANCHOR", anchor)

            return newInstance(args)
        }
    }

}
