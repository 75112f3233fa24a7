/*
 * Shows one tutorial step as a bottom sheet with a title, description, progress text and back/next
 * buttons, all driven by a view model taken from the tutorial Koin scope. onCreate resolves the
 * view model from the fragment arguments. onViewCreated first sets up the sheet behavior, then
 * subscribes to the view model streams for as long as the view lifecycle lasts. The sheet
 * callback, the click listeners and the back key all go through onDescriptionExpanded and
 * onDescriptionCollapsed. These switch between a short description with navigation buttons and a
 * scrollable full description with a close button, while onSlide cross-fades between the two as
 * the sheet is dragged.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxkotlin.Observables
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.Step
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.putProto
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.tutorial.ui.TutorialStepViewModel.ButtonState
import pro.lanvario.sdk.internal.widget.ExpandableTextView

@RequiresApi(Build.VERSION_CODES.N)
internal class TutorialStepFragment : Fragment(),
    LanvarioKoinComponent {

    companion object {

        internal val TAG: String = TutorialStepFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(args: Bundle?): TutorialStepFragment {
            // A null bundle is allowed; the arguments reach the view model unchanged through
            // parametersOf in onCreate.
            return TutorialStepFragment().apply {
                arguments = args
            }
        }

        @JvmStatic
        fun newInstance(step: Step): TutorialStepFragment {

            val args = Bundle().apply {
                // The step travels to the view model inside the arguments bundle under this key.
                putProto("pro.lanvario.sdk.ARG_STEP", step)
            }

            return newInstance(args)
        }
    }

    /**
     * Assigned in onCreate, so it is ready before onViewCreated subscribes to it.
     */
    private lateinit var viewModel: TutorialStepViewModel

    /**
     * Assigned only in initBottomSheet; calling onDescriptionExpanded or onDescriptionCollapsed
     * before that would fail on an uninitialized lateinit property.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Looks up a scope that already exists under the enum's name instead of creating a new
        // one.
        val tutorialScope = getKoin().getScope(Scope.TUTORIAL.name)
        viewModel = tutorialScope.getViewModel(this, TutorialStepViewModel::class) { parametersOf(arguments) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tutorial_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the listeners below, because they call methods that read sheetBehavior.
        initBottomSheet()

        // subscribe to the view model's observables; each trailing lambda applies the emitted
        // value to the view, errors go to handleViewModelError
        viewModel.titleText.uiSubscribe(lifecycleOwner = viewLifecycleOwner, onError = ::handleViewModelError) { step ->
            requireView().findViewById<TextView>(R.id.tutorialStepTitle).text = step
        }

        // tapping the short description expands the bottom sheet instead of the text view itself
        requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).setAllowExpansion(false)

        requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).setOnClickListener {
            onDescriptionExpanded()
        }

        // onDescriptionExpanded gives focus to this view, so it receives the back key while the
        // full text is open. Only the key-up of back is consumed; key-down and every other key
        // return false and keep their default handling.
        requireView().findViewById<AppCompatTextView>(R.id.tutorialStepDescriptionFull).setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onDescriptionCollapsed()
                    return@setOnKeyListener true
                }
            }
            false
        }

        requireView().findViewById<Button>(R.id.collapseDescriptionButton).setOnClickListener {
            onDescriptionCollapsed()
        }

        // The same text fills both the short and the full description, so the two views always
        // match.
        viewModel.descriptionText.uiSubscribe(lifecycleOwner = viewLifecycleOwner, onError = ::handleViewModelError) { step ->
            requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).text = step
            requireView().findViewById<AppCompatTextView>(R.id.tutorialStepDescriptionFull).text = step
        }

        // hide the step details when there is neither a title nor a description
        val stepDetailsSource = Observables.combineLatest(viewModel.titleText, viewModel.descriptionText) { title, description ->
            title.isNullOrEmpty() && description.isNullOrEmpty()
        }

        // combineLatest emits only after both title and description have emitted once; until then
        // both containers keep their layout visibility.
        stepDetailsSource.uiSubscribe(lifecycleOwner = viewLifecycleOwner, onError = ::handleViewModelError) { isEmpty ->
            requireView().findViewById<LinearLayout>(R.id.stepDetailsRoot).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.stepButtonsRoot).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
        }

        // Each emission builds a new click lambda, and handleButtonState replaces any listener set
        // earlier.
        viewModel.backButtonState.uiSubscribe(
            lifecycleOwner = viewLifecycleOwner,
            onError = ::handleViewModelError,
        ) { buttonState ->
            handleButtonState(
                view.findViewById(R.id.backButton),
                buttonState,
            ) { view -> viewModel.onBackButtonClicked() }
        }

        viewModel.nextButtonState.uiSubscribe(
            lifecycleOwner = viewLifecycleOwner,
            onError = ::handleViewModelError,
        ) { buttonState ->
            handleButtonState(
                view.findViewById(R.id.nextButton),
                buttonState,
            ) { v -> viewModel.onNextButtonClicked() }
        }

        // An empty status hides the progress label entirely rather than leaving blank space.
        viewModel.statusText.uiSubscribe(lifecycleOwner = viewLifecycleOwner, onError = ::handleViewModelError) { step ->
            requireView().findViewById<TextView>(R.id.stepProgress).apply {
                visibility = if (step.isEmpty()) View.GONE else View.VISIBLE
                text = step
            }
        }
    }

    private fun initBottomSheet() {
        // BottomSheetBehavior.from requires stepDetailsRoot to be a child of a CoordinatorLayout
        // with a bottom sheet behavior in its layout params.
        sheetBehavior = BottomSheetBehavior.from(requireView().findViewById(R.id.stepDetailsRoot))
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // When dragging starts, every view in both states is made visible so the alpha
                    // blending in onSlide can show them fading in either direction.
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        requireView().findViewById<View>(R.id.titleDivider).isVisible = true

                        requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).isVisible = true

                        requireView().findViewById<ConstraintLayout>(R.id.navButtonContainer).isVisible = true

                        requireView().findViewById<NestedScrollView>(R.id.descriptionScrollView).isVisible = true

                        requireView().findViewById<ConstraintLayout>(R.id.closeButtonContainer).isVisible = true
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> onDescriptionExpanded()
                    BottomSheetBehavior.STATE_COLLAPSED -> onDescriptionCollapsed()
                    else -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

                // A NaN offset would spread NaN into the alphas and padding, so such callbacks are
                // ignored.
                if (slideOffset.isNaN()) {
                    return
                }

                // Converts 20dp to pixels; at density 2.0 this is 40px, so at offset 0.5 the title
                // gets 20px of bottom padding.
                val titlePaddingPixels = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics
                ).toInt()

                requireView().findViewById<View>(R.id.titleDivider).alpha = slideOffset

                requireView().findViewById<TextView>(R.id.tutorialStepTitle).setPadding(
                    0,
                    0,
                    0,
                    (titlePaddingPixels * slideOffset).toInt()
                )

                // Fades from fully opaque at offset 0 to fully transparent at 0.5; for example,
                // offset 0.25 gives 0.5.
                requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).alpha =
                    (1f - (slideOffset * 2f))

                // Stays hidden up to offset 0.4, then jumps to 0.4 and rises; offset 0.5 gives 0.6
                // and offset 0.7 gives 1.0.
                requireView().findViewById<NestedScrollView>(R.id.descriptionScrollView).alpha =
                    if (slideOffset > 0.4f)
                        (slideOffset * 2f) - 0.4f
                    else
                        0f

                // Fully opaque up to offset 0.3, then fades at three times the slide rate; offset
                // 0.5 gives 0.4, and about 0.633 gives 0.
                requireView().findViewById<ConstraintLayout>(R.id.navButtonContainer).alpha =
                    if (slideOffset > 0.3f)
                        (1f - ((slideOffset - 0.3f) * 3f))
                    else
                        1f

                // Hidden until offset 0.5, then reaches full opacity at 1.0; offset 0.75 gives
                // 0.5.
                requireView().findViewById<ConstraintLayout>(R.id.closeButtonContainer).alpha =
                    if (slideOffset > 0.5f)
                        (slideOffset - 0.5f) * 2f
                    else
                        0f
            }

        })
    }

    /**
     * Called both from the short-description click and from the sheet callback once it reaches
     * STATE_EXPANDED. It shows the full-text views, hides the collapsed-state views and focuses
     * the full text so the back key listener works.
     */
    private fun onDescriptionExpanded() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        requireView().findViewById<NestedScrollView>(R.id.descriptionScrollView).isVisible = true
        requireView().findViewById<ConstraintLayout>(R.id.closeButtonContainer).isVisible = true

        requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).isVisible = false
        requireView().findViewById<ConstraintLayout>(R.id.navButtonContainer).isVisible = false

        requireView().findViewById<AppCompatTextView>(R.id.tutorialStepDescriptionFull).requestFocus()
    }

    /**
     * Mirror of onDescriptionExpanded; it is reached from the close button, from the back key and
     * from the STATE_COLLAPSED callback.
     */
    private fun onDescriptionCollapsed() {
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        requireView().findViewById<ExpandableTextView>(R.id.tutorialStepDescriptionShort).isVisible = true
        requireView().findViewById<ConstraintLayout>(R.id.navButtonContainer).isVisible = true

        requireView().findViewById<NestedScrollView>(R.id.descriptionScrollView).isVisible = false
        requireView().findViewById<ConstraintLayout>(R.id.closeButtonContainer).isVisible = false

    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the other button does not shift.
     * Removing the listener stops a hidden button from reacting to clicks, and a null
     * onClickListener also clears any earlier listener.
     */
    internal fun handleButtonState(button: TextView, state: ButtonState, onClickListener: ((View) -> Unit)?) {

        when (state) {
            is ButtonState.Invisible -> {
                button.visibility = View.INVISIBLE
                button.setOnClickListener(null)
            }
            is ButtonState.Visible -> {
                button.visibility = View.VISIBLE
                button.text = state.text
                button.setOnClickListener(onClickListener?.let { View.OnClickListener(it) })
            }

        }
    }

    /**
     * Shared error handler for every view model subscription. The Snackbar appears only while the
     * fragment still has a view.
     */
    private fun handleViewModelError(error: Throwable) {
        Log.e(TAG, "Got an error from TutorialStepViewModel", error)

        view?.let { pinnedView ->
            Snackbar.make(pinnedView, R.string.unexpected_error_title, Snackbar.LENGTH_LONG).show()
        }
    }

}
