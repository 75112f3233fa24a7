/*
 * Shows the static-anchor scanning tutorial with its own layout, which holds a scanner button. The
 * companion factories validate the anchor type and pass it in the arguments. onViewCreated ties
 * the button's visibility to the view model and forwards clicks to staticScannerButtonPressed.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.core.view.isVisible

import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.putProto
import pro.lanvario.sdk.internal.extensions.uiSubscribe

internal class TutorialScanningStaticFragment : TutorialScanningFragment<TutorialScanningStaticViewModel>(
    cls = TutorialScanningStaticViewModel::class,
    layoutRes = R.layout.tutorial_scanning_static_fragment
) {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): TutorialScanningStaticFragment {
            return TutorialScanningStaticFragment().apply { arguments = args }
        }

        @JvmStatic
        fun newInstance(anchor: TutorialAnchor): TutorialScanningStaticFragment {
            val args = Bundle()

            // A null trackable or any type other than Static throws IllegalArgumentException,
            // which keeps this fragment from starting with an anchor of the wrong kind.
            require(anchor.trackable?.type is TrackableDefinition.Type.Static) {
                "TutorialScanningViewModel requires anchors of type: ${TrackableDefinition.Type.Static::class.java.simpleName}"
            }

            args.putProto("pro.lanvario.sdk.ARG_TUTORIAL_ANCHOR", anchor)

            return newInstance(args)
        }
    }

    /**
     * super.onViewCreated runs first so the base fragment's own setup is in place before this
     * fragment subscribes to viewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The subscription is bound to viewLifecycleOwner, so updates stop when the view is
        // destroyed. Stream errors go to handleViewModelError instead of hiding the button.
        viewModel.staticScannerButtonVisible.uiSubscribe(
            this.viewLifecycleOwner,
            onError = { handleViewModelError(it) }
        ) { isVisible ->
            requireView().findViewById<Button>(R.id.tutorialStepScannerStaticButton).isVisible =
                isVisible
        }

        // requireView is safe to call here because onViewCreated runs after the view exists. The
        // listener holds no state and reads nothing from the view before calling the view model.
        requireView().findViewById<Button>(R.id.tutorialStepScannerStaticButton).setOnClickListener {
            viewModel.staticScannerButtonPressed()
        }
    }

}
