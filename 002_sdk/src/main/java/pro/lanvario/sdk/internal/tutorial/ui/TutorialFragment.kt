/*
 * Shows a tutorial on screen. A TutorialViewModel, built from the fragment arguments and any saved
 * state, supplies a stream of tutorial states, and each one replaces the child fragment in the
 * step container. Anchor states show a scanning fragment chosen by trackable type, step states
 * show a step fragment, and exit states change nothing here. Back presses from the hosting
 * activity go to the view model, and the view model's saved state is merged into the instance
 * state so it comes back on recreation.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.Step
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.model.proto.TutorialState
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.BackPressDispatcher
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * The core container for Tutorials.
 *
 * The bulk of this Fragment's operation will be done through its childFragmentManager.
 */
class TutorialFragment : Fragment(), LanvarioKoinComponent {

  companion object {
    private val TAG = TutorialFragment::class.java.simpleName
    @JvmStatic
    fun newInstance(args: Bundle?): TutorialFragment {
      return TutorialFragment().apply {
        arguments = args
      }
    }

    @JvmStatic
    fun newInstance(startingTutorialId: String): TutorialFragment {
      return newInstance(
          Bundle().apply {
            // Packs the starting tutorial id into the arguments bundle that the view model
            // receives in onCreate.
            putString("pro.lanvario.sdk.ARG_STARTING_TUTORIAL_ID", startingTutorialId)
          })
    }
  }

  private lateinit var tutorialViewModel: TutorialViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    // Fetched with the arguments and the saved bundle as parameters; the cast below throws if the
    // hosting activity does not implement BackPressDispatcher.
    tutorialViewModel = getViewModel<TutorialViewModel> { parametersOf(this.arguments, savedInstanceState) }
    super.onCreate(savedInstanceState)

    (requireActivity() as BackPressDispatcher)
        .addBackPressCallback(this) {
          tutorialViewModel.onBackPressed()
        }
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.tutorial_fragment,
        container,
        false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // viewLifecycleOwner is passed, so the subscription is scoped to the view created here; errors
    // are only logged.
    tutorialViewModel
        .tutorialStates
        .uiSubscribe(
            viewLifecycleOwner,
            this::handleViewModelError,
            this::handleTutorialState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Whatever saveState returns is merged into outState, which the view model receives again in
    // onCreate after recreation.
    outState.putAll(tutorialViewModel.saveState())
  }

  private fun handleViewModelError(e: Throwable) {
    LanvarioLog.logError(TAG, "Got an error from TutorialViewModel", e)
  }

  private fun handleTutorialState(state: TutorialState) {
    Log.d(TAG, "Got new/updated Tutorial State: $state")

    // Exited states replace nothing, so buildFragmentForState is not reached with them from here.
    when (state.type) {
      is TutorialState.Type.Exited -> {
      }
      else -> {
        // Each new state replaces the child in tutorialStepContainer, discarding the previous step
        // or scanning fragment.
        buildFragmentForState(state)
            .let { fragment ->
              childFragmentManager
                  .beginTransaction()
                  .replace(R.id.tutorialStepContainer,
                      fragment)
                  .commit()
            }
      }
    }
  }

  private fun buildFragmentForState(state: TutorialState): Fragment {
    return when (val type = state.type) {
      is TutorialState.Type.Anchor -> {
        buildScanningFragment(type.value)
      }
      is TutorialState.Type.Step -> {
        buildStepFragment(type.value)
      }
      is TutorialState.Type.Exited -> error("EXITED state should not be trying to build a fragment")
      // A state with no type cannot be shown, so it throws.
      null -> throw UnknownTutorialStateType()
    }
  }

  private fun buildScanningFragment(anchor: TutorialAnchor): Fragment {
    // Chooses the scanning screen by the anchor's trackable type; an anchor with no type throws
    // UnknownTutorialAnchorType.
    return when (val trackableType = anchor.trackable?.type) {
      is TrackableDefinition.Type.Marker2d -> TutorialScanningMarker2dFragment.newInstance(anchor)
      is TrackableDefinition.Type.Marker3d -> TutorialScanningMarker3dFragment.newInstance(anchor)
      is TrackableDefinition.Type.Static -> TutorialScanningStaticFragment.newInstance(anchor)
      is TrackableDefinition.Type.Plane -> TutorialScanningPlaneTapFragment.newInstance(anchor)
      is TrackableDefinition.Type.FeaturePoint -> TODO("Feature point taps are not supported yet")
      is TrackableDefinition.Type.Mesh -> TODO("Mesh is not supported yet")
      null -> throw UnknownTutorialAnchorType(anchor)
    }
  }

  private fun buildStepFragment(step: Step): Fragment {
    return TutorialStepFragment.newInstance(step)
  }

}
