/*
 * Shows one tutorial step as a bottom sheet whose title, description, status text and back/next
 * buttons are fed by Rx streams from a TutorialStepViewModel taken from the Koin tutorial scope.
 * The view model is built in onCreate from the fragment arguments, and onViewCreated binds each
 * stream to views under viewLifecycleOwner so subscriptions end with the view. Taps, drags, the
 * back key and the close button all lead into onDescriptionExpanded or onDescriptionCollapsed,
 * which swap which child views are shown, while onSlide cross-fades them during a drag.
 * initBottomSheet must run before those handlers, since they use the lateinit sheetBehavior.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxkotlin.Observables
import kotlinx.android.synthetic.main.tutorial_step_fragment.view.*
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.Step
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.putProto
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.widget.ExpandableTextView

@RequiresApi(Build.VERSION_CODES.N)
class TutorialStepFragment : Fragment(), LanvarioKoinComponent {

    private lateinit var viewModel: TutorialStepViewModel

    private lateinit var sheetBehavior: BottomSheetBehavior<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model receives the raw arguments bundle as its parameter; newInstance(step)
        // stores the step there under the ARG_STEP key.
        viewModel =
            getKoin().getScope(Scope.TUTORIAL.name).getViewModel(this) { parametersOf(arguments) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before any listener below can fire, because the expand and collapse handlers
        // read sheetBehavior.
        initBottomSheet()

        viewModel.titleText
            .uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) {
                view.tutorialStepTitle.text = it
            }
        // The short description does not expand in place; a tap opens the whole sheet instead.
        view.tutorialStepDescriptionShort.allowExpansion = false
        view.tutorialStepDescriptionShort.setOnClickListener { onDescriptionExpanded() }
        // The full description only gets key events while focused, which onDescriptionExpanded
        // requests; consuming the back key's ACTION_UP collapses the sheet rather than leaving the
        // step.
        view.tutorialStepDescriptionFull.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                onDescriptionCollapsed()
                true
            } else {
                false
            }
        }
        view.collapseDescriptionButton.setOnClickListener { onDescriptionCollapsed() }

        viewModel.descriptionText
            .uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) {
                view.tutorialStepDescriptionShort.text = it
                view.tutorialStepDescriptionFull.text = it
            }

        // Hide the step details and buttons when there is neither title nor description
        Observables.combineLatest(viewModel.titleText, viewModel.descriptionText) { title, description ->
            description.isEmpty() && title.isEmpty()
        }.uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) {
            // combineLatest emits only after both streams have emitted at least once; for example,
            // an empty title and an empty description give true, hiding both sections.
            view.stepDetailsRoot.visibility = if (it) View.GONE else View.VISIBLE
            view.stepButtonsRoot.visibility = if (it) View.GONE else View.VISIBLE
        }

        viewModel.backButtonState
            .uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) { state ->
                handleButtonState(view.stepGoBackButton, state) {
                    // Safe call, so a click after the fragment is detached does nothing.
                    activity?.onBackPressed()
                }
            }

        viewModel.nextButtonState
            .uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) { state ->
                handleButtonState(view.stepGoForwardButton, state) {
                    viewModel.goNext()
                }
            }

        viewModel.statusText
            .uiSubscribe(viewLifecycleOwner, onError = this::handleViewModelError) {
                // An empty status removes the progress label from the layout; any other text shows
                // it.
                if (it.isEmpty()) {
                    view.stepProgress.visibility = View.GONE
                } else {
                    view.stepProgress.visibility = View.VISIBLE
                }
                view.stepProgress.text = it
            }

    }

    private fun initBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(requireView().stepDetailsRoot)

        // Callback for dragging events
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Both handlers set the sheet state themselves, so this callback may call them again;
            // they only assign fixed states and visibilities.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> onDescriptionExpanded()
                    // Everything is made visible so the alpha values set in onSlide are what the
                    // user sees during the drag.
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        // Reset all the visibility in case the user tries to drag it
                        requireView().titleDivider.visibility = View.VISIBLE
                        requireView().tutorialStepDescriptionShort.visibility = View.VISIBLE
                        requireView().navButtonContainer.visibility = View.VISIBLE
                        requireView().descriptionScrollView.visibility = View.VISIBLE
                        requireView().closeButtonContainer.visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> onDescriptionCollapsed()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from 0 when collapsed to 1 when expanded.
                if (slideOffset.isNaN()) return

                @Suppress("MagicNumber") // conversion formula
                val descriptionTopMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    resources.displayMetrics
                ).toInt()
                // Example at offset 0.6: the divider is at 0.6 alpha and the title gets 12dp of
                // bottom padding (0.6 of 20dp).
                requireView().titleDivider.alpha = slideOffset
                requireView().tutorialStepTitle.setPadding(
                    0,
                    0,
                    0,
                    (descriptionTopMargin * slideOffset).toInt()
                )
                // Fades out by offset 0.5; below zero it stays transparent (at 0.6, 1 - 1.2 =
                // -0.2).
                requireView().tutorialStepDescriptionShort.alpha = 1 - (slideOffset * 2f)

                // Stays hidden up to 0.4, then starts near 0.4 alpha; at 0.6 it is 0.8 and reaches
                // 1 at 0.7.
                requireView().descriptionScrollView.alpha =
                    if (slideOffset > 0.4f) slideOffset * 2f - 0.4f else 0f
                // Fully opaque up to 0.3, then fades out fast: 0.1 at 0.6 and 0 at about 0.63.
                requireView().navButtonContainer.alpha =
                    if (slideOffset > 0.3f) 1 - (slideOffset - 0.3f) * 3f else 1f
                // Appears only past halfway: 0 at 0.5, 0.2 at 0.6, 1 at full expansion.
                requireView().closeButtonContainer.alpha =
                    if (slideOffset > 0.5f) (slideOffset - 0.5f) * 2f else 0f
            }
        })
    }

    private fun onDescriptionExpanded() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        requireView().descriptionScrollView.visibility = View.VISIBLE
        requireView().closeButtonContainer.visibility = View.VISIBLE
        requireView().tutorialStepDescriptionShort.visibility = View.GONE
        requireView().navButtonContainer.visibility = View.GONE
        // Set focus so that when user presses the back button it collapsed the panel without
        // popping the back stack
        requireView().tutorialStepDescriptionFull.requestFocus()
    }

    /**
     * Reverses onDescriptionExpanded: short text and nav buttons are shown, and the full text and
     * close button are removed.
     */
    private fun onDescriptionCollapsed() {
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        requireView().tutorialStepDescriptionShort.visibility = View.VISIBLE
        requireView().navButtonContainer.visibility = View.VISIBLE
        requireView().descriptionScrollView.visibility = View.GONE
        requireView().closeButtonContainer.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps the button's layout space, and clearing the listener stops a hidden button
     * from reacting to clicks. A Visible state sets the label from the state on every emission and
     * attaches the given listener, which may be null.
     */
    internal fun handleButtonState(
        button: TextView,
        state: TutorialStepViewModel.ButtonState,
        onClickListener: ((View) -> Unit)?
    ) {
        when (state) {
            is TutorialStepViewModel.ButtonState.Invisible -> {
                button.visibility = View.INVISIBLE
                button.setOnClickListener(null)
            }
            is TutorialStepViewModel.ButtonState.Visible -> {
                button.visibility = View.VISIBLE
                button.text = state.text
                button.setOnClickListener(onClickListener)
            }
        }
    }

    /**
     * The error is always logged; the snackbar appears only while the fragment still has a view.
     */
    private fun handleViewModelError(e: Throwable) {
        LanvarioLog.logError(TAG, "Got an error from TutorialStepViewModel", e)
        view?.let {
            Snackbar.make(it, R.string.unexpected_error_title, Snackbar.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Class simple name, used as the log tag in handleViewModelError.
         */
        @JvmField
        val TAG = TutorialStepFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(args: Bundle?): TutorialStepFragment {
            // The bundle is passed through unchanged and may be null.
            return TutorialStepFragment().apply { arguments = args }
        }

        @JvmStatic
        fun newInstance(step: Step): TutorialStepFragment {
            // Wraps the step in a fresh bundle so both factories reach the view model the same
            // way.
            return newInstance(
                Bundle().apply {
                    putProto("pro.lanvario.sdk.ARG_STEP", step)
                }
            )
        }
    }
}
