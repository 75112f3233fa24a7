/*
 * A MotionLayout holding a screenshot-style streemshot button, a tools button, a gallery thumbnail
 * and a scrolling row of ToolView items, all driven by ToolViewModel streams. It must be built in
 * code, attached with initialize and then bound with setupObservations; initialize comes first
 * because parentWidth, read by the landscape layout math, stays 0 until then. Each stream handler
 * updates its views on the UI thread, and the tool-list and orientation handlers recompute the
 * scroll view's width, position and transform in a MotionLayout ConstraintSet. A shared
 * isAnimating flag is raised during fades, the slide-in and scene transitions, and every click
 * handler ignores taps while it is set.
 */
package pro.lanvario.sdk.internal.widget.tool

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import kotlin.math.min

import pro.lanvario.sdk.R
import pro.lanvario.sdk.databinding.ToolsAndButtonsViewBinding
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.extensions.doOnTransitionEnd
import pro.lanvario.sdk.internal.extensions.iconDrawableRes
import pro.lanvario.sdk.internal.extensions.modifyAlpha
import pro.lanvario.sdk.internal.extensions.modifyScale
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.tool.ToolModel
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.util.Orientation

/**
 * The only constructor takes a ToolViewModel, so this view cannot be inflated from XML and is
 * added to its parent by initialize instead.
 */
@SuppressLint("ViewConstructor")
internal class ToolsAndButtonsView(context: Context, internal val toolViewModel: ToolViewModel) : MotionLayout(context) {
    /**
     * Inflating with attachToParent true puts the layout's children directly under this
     * MotionLayout, which is why toolsContainer scenes and the buttons share one hierarchy.
     */
    private val binding = ToolsAndButtonsViewBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Animation durations come from integer resources and are read once at construction.
     */
    private val toolbarEntryFromEndAnimationDurationMillis =
        resources.getInteger(R.integer.tools_entry_scroll_duration_ms).toLong()
    private val toolbarShowHideAlphaAnimationDurationMillis =
        resources.getInteger(R.integer.toolbar_alpha_animation_duration_ms).toLong()

    private var currentOrientation = Orientation.PORTRAIT

    /**
     * Dimensions are converted to Float once so the layout math below can mix them without
     * rounding at each step.
     */
    private val toolWidthPx = resources.getDimensionPixelSize(R.dimen.toolWidth).toFloat()
    private val toolHeightPx = resources.getDimensionPixelSize(R.dimen.toolHeight).toFloat()
    private val streemshotButtonWidthPx = resources.getDimensionPixelSize(R.dimen.toolsStreemshotButtonSize).toFloat()
    private val buttonPaddingPx = resources.getDimensionPixelSize(R.dimen.toolsButtonPadding).toFloat()
    private val toolsButtonWidthPx = resources.getDimensionPixelSize(R.dimen.toolsToolsButtonSize).toFloat()
    /**
     * Horizontal distance from the screen centre to the tools button centre, with the streemshot
     * button centred and the tools button beside it past the padding; e.g. 64px button, 16px
     * padding, 48px tools button gives 32 + 16 + 24 = 72px.
     */
    private val toolsButtonCenterXOffsetFromScreenCenterXPx =
        (streemshotButtonWidthPx / 2) + buttonPaddingPx + (toolsButtonWidthPx / 2)
    private val buttonsAreaHeightPx =
        resources.getDimensionPixelSize(R.dimen.toolsButtonTopGuidelineEndOffset).toFloat()
    private val anchorHeightPx = resources.getDimensionPixelSize(R.dimen.toolsAnchorHeight).toFloat()
    /**
     * Height of the button row plus anchor, subtracted from the container height to get the
     * toolbar's maximum length in landscape.
     */
    private val buttonsAndAnchorHeight = buttonsAreaHeightPx + anchorHeightPx

    /**
     * Stays 0 until initialize runs; the landscape translations in adjustForOrientationAndTools
     * depend on it.
     */
    private var parentWidth: Float = 0f

    /**
     * Set by every animation in this class and cleared by its end callback; button and tool click
     * handlers skip their work while it is true.
     */
    internal var isAnimating = false
    /**
     * Limits the slide-in entry to the first time an overflowing toolbar is shown for this view
     * instance; later overflows only fade in.
     */
    private var scrollViewEntryAnimationShownOnce = false

    /**
     * parent.width is read once here, so the parent should already be measured; later size changes
     * of the parent are not picked up.
     */
    fun initialize(parent: FrameLayout) {
        parentWidth = parent.width.toFloat()
        parent.addView(
            this,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        // Every scroll of the toolbar restarts the view model's auto-dismiss timer, so scrolling
        // through tools counts as activity.
        binding.toolsScrollView.viewTreeObserver.addOnScrollChangedListener {
            toolViewModel.restartAutoDismissTimerIfToolsShown()
        }
    }

    /**
     * Binds five view-model streams to the lifecycle owner through uiSubscribe; each error is
     * logged with a message naming its stream rather than rethrown.
     */
    fun setupObservations(lifecycleOwner: LifecycleOwner) {
        toolViewModel.buttonsUiState.uiSubscribe(
            lifecycleOwner = lifecycleOwner,
            onError = { throwable -> LanvarioLog.logError(TAG, "Error handling buttonsUiState observable", throwable) },
            onNext = ::handleButtonsUpdate
        )

        toolViewModel.selectedTool.uiSubscribe(
            lifecycleOwner = lifecycleOwner,
            onError = { throwable -> LanvarioLog.logError(TAG, "Error handling selectedTool observable", throwable) },
            onNext = ::handleSelectedToolUpdate
        )

        toolViewModel.toolsToDisplay.uiSubscribe(
            lifecycleOwner = lifecycleOwner,
            onError = { throwable -> LanvarioLog.logError(TAG, "Error handling toolsToDisplay observable", throwable) },
            onNext = ::handleToolsUpdate
        )

        toolViewModel.currentOrientation.uiSubscribe(
            lifecycleOwner = lifecycleOwner,
            onError = { throwable -> LanvarioLog.logError(TAG, "Error handling orientation update", throwable) },
            onNext = ::handleOrientationUpdate
        )

        toolViewModel.streemshotDownloadUrls.uiSubscribe(
            lifecycleOwner = lifecycleOwner,
            onError = { throwable -> Log.e(TAG, "Error handling streemshot download URL", throwable) },
            onNext = ::handleStreemshotDownloadUrl
        )
    }

    /**
     * A visible button gets a fresh click listener; a hidden one turns INVISIBLE and loses its
     * listener, so a hidden button cannot receive clicks.
     */
    private fun handleButtonsUpdate(buttonsUiState: ToolViewModel.ButtonsUiState) {
        val btnStreemshot = binding.btnStreemshot
        if (buttonsUiState.streemshotButtonVisible) {
            // A streemshot tap notifies the view model and plays the flash overlay, both skipped
            // while another animation runs.
            btnStreemshot.enableButton {
                if (!isAnimating) {
                    toolViewModel.onStreemshotButtonClicked()
                    handleStreemshotButtonAnimation()
                }
            }
        } else {
            btnStreemshot.disableButton()
        }

        val btnTools = binding.btnTools
        if (buttonsUiState.toolButtonVisible) {
            // The icon is replaced only when the state carries a resource; otherwise the icon set
            // by handleSelectedToolUpdate stays.
            buttonsUiState.toolButtonIconImageRes?.let {
                btnTools.setImageDrawable(
                    ContextCompat.getDrawable(
                        btnTools.context,
                        it
                    )
                )
            }

            btnTools.enableButton {
                if (!isAnimating) {
                    toolViewModel.onToolButtonClicked()
                }
            }
        } else {
            btnTools.disableButton()
        }
    }

    /**
     * The tools button shows the selected tool's icon, and each ToolView child is marked selected
     * only when its tool equals the new one, so exactly the matching views are highlighted.
     */
    private fun handleSelectedToolUpdate(tool: SessionConfig.Tool) {
        binding.btnTools.setImageResource(tool.iconDrawableRes())

        val numberOfTools = numberOfTools()
        if (numberOfTools > 0) {
            for (i in 0 until numberOfTools) {
                (binding.toolsLayout.getChildAt(i) as? ToolView)?.let { toolView ->
                    toolView.setToolSelected(toolView.tool == tool)
                }
            }
        }
    }

    /**
     * An empty list only fades the toolbar out and leaves the old ToolView children in place; a
     * non-empty list rebuilds every child, then resizes and shows the toolbar.
     */
    private fun handleToolsUpdate(toolModels: List<ToolModel>) {
        if (toolModels.isEmpty()) {
            hideToolbar()
        } else {
            binding.toolsLayout.removeAllViews()

            // One click handler is shared by all new ToolViews and forwards the chosen tool unless
            // an animation is running.
            val toolClickHandler = object : ToolViewClickHandler {
                override fun onClick(tool: SessionConfig.Tool) {
                    if (!isAnimating) {
                        toolViewModel.onToolSelected(tool)
                    }
                }
            }

            for (toolToDisplay in toolModels) {
                val view = ToolView(
                    context = context,
                    model = toolToDisplay,
                    clickHandler = toolClickHandler
                )

                binding.toolsLayout.addView(view)
            }

            // The constraint set of the scene currently shown is adjusted, so the new tool count
            // applies to the present orientation.
            val constraintSet = binding.toolsContainer.getConstraintSet(binding.toolsContainer.currentState)
            constraintSet.adjustForOrientationAndTools(currentOrientation, toolModels.size)

            // Despite the name this is the toolbar's maximum length for the orientation, used as
            // the starting X offset of the slide-in.
            val screenWidthPx = toolbarMaxWidthPxForOrientation(currentOrientation)

            // Slide in only on the first overflow: e.g. 5 tools of 120px give 600px against a
            // 540px container, so it slides; 4 tools give 480px and just fade in.
            val shouldAnimateToolbarEntryFromEnd =
                !scrollViewEntryAnimationShownOnce && toolbarWidthPx(toolModels.size) > toolbarMaxWidthPxForOrientation(
                    currentOrientation
                )
            // showToolbar is told about the slide so it skips its own fade and makes the views
            // visible at once.
            showToolbar(animatingToolbarEntryFromEnd = shouldAnimateToolbarEntryFromEnd)

            if (shouldAnimateToolbarEntryFromEnd) {
                animateToolbarEntryFromEnd(screenWidthPx = screenWidthPx)
            }
        }
    }

    private fun constrainViewToParentStart(constraintSet: ConstraintSet, viewId: Int) {
        constraintSet.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
    }

    private fun constrainViewToParentEnd(constraintSet: ConstraintSet, viewId: Int) {
        constraintSet.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
    }

    /**
     * Both flags are set before the animation starts, so a tool update arriving mid-slide cannot
     * start a second slide.
     */
    private fun animateToolbarEntryFromEnd(screenWidthPx: Int) {
        isAnimating = true
        scrollViewEntryAnimationShownOnce = true

        // Moves the inner toolsLayout, not the scroll view, from screenWidthPx to its resting X;
        // the overshoot interpolator carries it past the end and back.
        val toolsEntryAnimation =
            TranslateAnimation(
                screenWidthPx.toFloat(),
                0f,
                0f,
                0f
            ).apply {
                duration = toolbarEntryFromEndAnimationDurationMillis
                interpolator = OvershootInterpolator(1.5f)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The slide is the only thing keeping isAnimating set here, so clearing it
                        // on end re-enables clicks.
                        isAnimating = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }

        binding.toolsLayout.startAnimation(toolsEntryAnimation)
    }

    /**
     * Runs only when the scroll view is VISIBLE, so hiding an already hidden toolbar does nothing.
     */
    private fun hideToolbar() {
        if (binding.toolsScrollView.visibility == View.VISIBLE) {
            isAnimating = true

            // A view Animation does not keep its final alpha, so the listener below sets both
            // views GONE at the end; without that they would snap back to full opacity.
            val toolsAlphaAnimation =
                AlphaAnimation(
                    ALPHA_OPAQUE,
                    ALPHA_TRANSPARENT
                ).apply {
                    duration = toolbarShowHideAlphaAnimationDurationMillis
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            binding.toolsAnchorView.visibility = View.GONE
                            binding.toolsScrollView.visibility = View.GONE

                            isAnimating = false
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                    })
                }

            // The anchor fade has no listener; it shares the tools fade's duration, so both finish
            // together and the tools listener hides both views.
            val anchorAlphaAnimation =
                AlphaAnimation(
                    ALPHA_OPAQUE,
                    ALPHA_TRANSPARENT
                ).apply {
                    duration = toolbarShowHideAlphaAnimationDurationMillis
                }

            binding.toolsScrollView.startAnimation(toolsAlphaAnimation)
            binding.toolsAnchorView.startAnimation(anchorAlphaAnimation)
        }
    }

    /**
     * Acts only when the scroll view is GONE, so repeated calls while shown or fading in change
     * nothing.
     */
    private fun showToolbar(animatingToolbarEntryFromEnd: Boolean) {
        if (binding.toolsScrollView.visibility == View.GONE) {
            if (animatingToolbarEntryFromEnd) {
                binding.toolsAnchorView.visibility = View.VISIBLE
                binding.toolsScrollView.visibility = View.VISIBLE
            } else {
                isAnimating = true
                // INVISIBLE lets both views take their layout space before they are drawn; the
                // fade's start callback then switches them to VISIBLE.
                binding.toolsAnchorView.visibility = View.INVISIBLE
                binding.toolsScrollView.visibility = View.INVISIBLE

                val toolsAlphaAnimation =
                    AlphaAnimation(
                        ALPHA_TRANSPARENT,
                        ALPHA_OPAQUE
                    ).apply {
                        duration = toolbarShowHideAlphaAnimationDurationMillis
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                                binding.toolsAnchorView.visibility = View.VISIBLE
                                binding.toolsScrollView.visibility = View.VISIBLE
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }
                        })
                    }

                val anchorAlphaAnimation =
                    AlphaAnimation(
                        ALPHA_TRANSPARENT,
                        ALPHA_OPAQUE
                    ).apply {
                        duration = toolbarShowHideAlphaAnimationDurationMillis
                    }

                binding.toolsScrollView.startAnimation(toolsAlphaAnimation)
                binding.toolsAnchorView.startAnimation(anchorAlphaAnimation)
            }
        }
    }

    /**
     * Ignores repeats of the current orientation; otherwise it builds a transition from the
     * current scene to the new one, adjusts the target scene for the current tool count and plays
     * it.
     */
    private fun handleOrientationUpdate(newOrientation: Orientation) {
        if (currentOrientation != newOrientation) {
            toolViewModel.restartAutoDismissTimerIfToolsShown()

            val currentSceneId = getSceneIdForOrientation(currentOrientation)
            val newSceneId = getSceneIdForOrientation(newOrientation)

            binding.toolsContainer.setTransition(currentSceneId, newSceneId)

            // The target scene's constraint set is adjusted before transitionToEnd, so the motion
            // ends at the layout computed for the new orientation.
            val constraintSet = binding.toolsContainer.getConstraintSet(newSceneId)
            constraintSet.adjustForOrientationAndTools(newOrientation, numberOfTools())

            isAnimating = true

            binding.toolsContainer.doOnTransitionEnd {
                isAnimating = false
            }

            binding.toolsContainer.transitionToEnd()

            // currentOrientation changes as soon as the transition starts, not when it ends;
            // isAnimating covers the gap.
            currentOrientation = newOrientation
        }
    }

    /**
     * Counts toolsLayout children, which after an empty tool list are still the previously shown
     * ToolViews.
     */
    private fun numberOfTools() = binding.toolsLayout.childCount

    /**
     * Sets the scroll view's translation and pivot for the orientation, then its width and
     * horizontal anchoring, writing the width both to the live layout params and to this
     * constraint set.
     */
    private fun ConstraintSet.adjustForOrientationAndTools(
        orientation: Orientation,
        numberOfTools: Int
    ) {
        val toolbarWidthPx = toolbarWidthPx(numberOfTools)
        val toolbarMaxWidthPx = toolbarMaxWidthPxForOrientation(orientation)

        with(getConstraint(R.id.tools_scroll_view).transform) {
            when (orientation) {
                Orientation.LANDSCAPE_RIGHT -> {
                    // E.g. parentWidth 1080, offset 72, toolHeight 120 gives 540 + 72 + 60 =
                    // 672px, with the pivot at the bottom-left corner of the scroll view.
                    translationX =
                        (parentWidth / 2) + toolsButtonCenterXOffsetFromScreenCenterXPx + (toolHeightPx / 2)

                    transformPivotX = 0f
                    transformPivotY = toolHeightPx
                }

                Orientation.LANDSCAPE_LEFT -> {
                    translationX =
                        -1 * ((parentWidth / 2) - toolsButtonCenterXOffsetFromScreenCenterXPx + (toolHeightPx / 2))

                    transformPivotX = min(toolbarWidthPx, toolbarMaxWidthPx.toFloat())
                    transformPivotY = toolHeightPx
                }

                else -> {
                    // Portrait clears any landscape translation and pivot left in this constraint
                    // set.
                    translationX = 0f
                    transformPivotX = 0f
                    transformPivotY = 0f
                }
            }
        }

        val scrollViewLayoutParams = binding.toolsScrollView.layoutParams as ConstraintLayout.LayoutParams

        // An overflowing toolbar is fixed at the maximum width and scrolls; portrait spans the
        // parent, landscape pins to one side.
        if (toolbarWidthPx > toolbarMaxWidthPx) {
            scrollViewLayoutParams.width = toolbarMaxWidthPx
            binding.toolsScrollView.layoutParams = scrollViewLayoutParams

            constrainDefaultWidth(R.id.tools_scroll_view, toolbarMaxWidthPx)
            constrainMinWidth(R.id.tools_scroll_view, toolbarMaxWidthPx)
            constrainMaxWidth(R.id.tools_scroll_view, toolbarMaxWidthPx)

            if (orientation == Orientation.PORTRAIT) {
                constrainViewToParentStart(this, binding.toolsScrollView.id)
                constrainViewToParentEnd(this, binding.toolsScrollView.id)
            } else {
                constrainStartOrEndForOrientation(orientation)
            }
        } else {
            // A toolbar that fits wraps its content in portrait, capped at the maximum width.
            if (orientation == Orientation.PORTRAIT) {
                scrollViewLayoutParams.width = LayoutParams.WRAP_CONTENT
                binding.toolsScrollView.layoutParams = scrollViewLayoutParams

                constrainDefaultWidth(R.id.tools_scroll_view, LayoutParams.WRAP_CONTENT)
                constrainMinWidth(R.id.tools_scroll_view, 0)
                constrainMaxWidth(R.id.tools_scroll_view, toolbarMaxWidthPx)

                // Left edge of the last tool if the row were centred; e.g. max 1080, 3 tools of
                // 120px: (720 / 2) + 360 - 120 = 600, against a tools button centre of 540 + 72 =
                // 612.
                val startOfLastScrollViewItem =
                    ((toolbarMaxWidthPx - toolbarWidthPx) / 2) + toolbarWidthPx - toolWidthPx
                val centerOfToolsButton =
                    (toolbarMaxWidthPx / 2f) + (streemshotButtonWidthPx / 2) + buttonPaddingPx + (toolsButtonWidthPx / 2)

                if (startOfLastScrollViewItem < centerOfToolsButton) {
                    clear(binding.toolsScrollView.id, ConstraintSet.START)

                    // Position the scroll view so it looks like tool buttons end where the Tools button centre is.
                    // Use a guideline (not tied to a view) so the scroll view's end can be placed deterministically.
                    val guidelineStart = if (numberOfTools == 1) {
                        // With the example above, 3 tools put the end at min(612 + 120, 1080) =
                        // 732, so the last tool starts at the button centre; one tool ends at 672
                        // and is centred on it.
                        min(centerOfToolsButton + (toolWidthPx / 2), toolbarMaxWidthPx.toFloat())
                    } else {
                        min(centerOfToolsButton + toolWidthPx, toolbarMaxWidthPx.toFloat())
                    }
                    // setGuidelineBegin places the guideline that many pixels from the container's
                    // start edge.
                    setGuidelineBegin(
                        binding.toolsScrollViewEndGuideline.id,
                        guidelineStart.toInt()
                    )

                    connect(
                        binding.toolsScrollView.id,
                        ConstraintSet.END,
                        binding.toolsScrollViewEndGuideline.id,
                        ConstraintSet.END
                    )
                } else {
                    // Clearing END drops any guideline connection made by an earlier call before
                    // the view is centred between the parent edges.
                    clear(binding.toolsScrollView.id, ConstraintSet.END)
                    constrainViewToParentStart(this, binding.toolsScrollView.id)
                    constrainViewToParentEnd(this, binding.toolsScrollView.id)
                }
            } else {
                // In landscape a fitting toolbar gets exactly its content width and is pinned by
                // constrainStartOrEndForOrientation.
                val newWidth = toolbarWidthPx.toInt()
                scrollViewLayoutParams.width = newWidth
                binding.toolsScrollView.layoutParams = scrollViewLayoutParams

                constrainDefaultWidth(R.id.tools_scroll_view, newWidth)
                constrainMinWidth(R.id.tools_scroll_view, newWidth)
                constrainMaxWidth(R.id.tools_scroll_view, newWidth)

                constrainStartOrEndForOrientation(orientation)
            }
        }
    }

    /**
     * Both horizontal constraints are cleared first so a leftover portrait connection cannot fight
     * the new one; LANDSCAPE_RIGHT pins to the start, any other orientation passed here pins to
     * the end.
     */
    private fun ConstraintSet.constrainStartOrEndForOrientation(orientation: Orientation) {
        clear(binding.toolsScrollView.id, ConstraintSet.START)
        clear(binding.toolsScrollView.id, ConstraintSet.END)

        if (orientation == Orientation.LANDSCAPE_RIGHT) {
            constrainViewToParentStart(this, binding.toolsScrollView.id)
        } else {
            constrainViewToParentEnd(this, binding.toolsScrollView.id)
        }
    }

    /**
     * Landscape length is bounded by the container height minus the button row and anchor,
     * portrait by the container width; before layout both are at most 0, so any tools count as
     * overflowing.
     */
    private fun toolbarMaxWidthPxForOrientation(orientation: Orientation) =
        when (orientation) {
            Orientation.LANDSCAPE_LEFT,
            Orientation.LANDSCAPE_RIGHT -> (binding.toolsContainer.height - buttonsAndAnchorHeight).toInt()
            else -> binding.toolsContainer.width
        }

    /**
     * E.g. 4 tools of 120px give 480px; tool spacing is not included.
     */
    private fun toolbarWidthPx(numberOfTools: Int): Float = toolWidthPx * numberOfTools

    /**
     * Maps each orientation to its MotionLayout scene id, used as the endpoints of the orientation
     * transition.
     */
    private fun getSceneIdForOrientation(orientation: Orientation, hidden: Boolean = false) =
        when (orientation) {
            Orientation.PORTRAIT -> {
                R.id.tools_portrait
            }

            Orientation.LANDSCAPE_LEFT -> {
                R.id.tools_landscape_left
            }

            Orientation.LANDSCAPE_RIGHT -> {
                R.id.tools_landscape_right
            }
        }

    /**
     * The gallery button becomes visible on the first URL and shows the newest one on each later
     * emission.
     */
    private fun handleStreemshotDownloadUrl(streemshotUrl: String) {
        binding.streemshotGalleryButtonView.visibility = View.VISIBLE
        binding.streemshotGalleryButtonView.updateStreemshotImage(streemshotUrl)
    }

    /**
     * Flashes an overlay over the streemshot button: alpha and scale rise from 0 to 1 together
     * over 400 ms, then alpha falls back to 0 over 500 ms.
     */
    private fun handleStreemshotButtonAnimation() {
        val btnStreemshotAnim = binding.btnStreemshotAnim
        val initialAlphaAnimation = btnStreemshotAnim.modifyAlpha(
            ALPHA_TRANSPARENT,
            ALPHA_OPAQUE,
            FADE_IN_DURATION
        )
        val initialScaleAnimation = btnStreemshotAnim.modifyScale(
            STREEMSHOT_BUTTON_ANIMATION_START_SCALE,
            STREEMSHOT_BUTTON_ANIMATION_END_SCALE,
            FADE_IN_DURATION
        )

        // The overlay stays VISIBLE after the flash at alpha 0, so a later flash only has to
        // replay the animators.
        binding.btnStreemshotAnim.visibility = View.VISIBLE
        val initialAnimSet = AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                // The fade-out is built when the first set ends, so it starts from the overlay's
                // finished state.
                override fun onAnimationEnd(animation: Animator) {
                    val btnStreemshotAnim = binding.btnStreemshotAnim
                    val endAnimation = btnStreemshotAnim.modifyAlpha(
                        ALPHA_OPAQUE,
                        ALPHA_TRANSPARENT,
                        FADE_OUT_DURATION
                    )
                    endAnimation.start()
                }
            })
            play(initialAlphaAnimation).with(initialScaleAnimation)
        }
        initialAnimSet.start()
    }

    /**
     * Each tap gives long-press haptic feedback before running the handler, even when the handler
     * then ignores it during an animation.
     */
    private fun View.enableButton(clickHandler: () -> Unit) {
        visibility = View.VISIBLE
        setOnClickListener {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            clickHandler()
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the button's size in the layout, so the other buttons do not
     * shift when one is hidden.
     */
    private fun View.disableButton() {
        visibility = View.INVISIBLE
        setOnClickListener(null)
    }

    companion object {
        private const val ALPHA_TRANSPARENT = 0f
        private const val ALPHA_OPAQUE = 1f

        private const val STREEMSHOT_BUTTON_ANIMATION_START_SCALE = 0f
        private const val STREEMSHOT_BUTTON_ANIMATION_END_SCALE = 1f

        private const val FADE_IN_DURATION: Long = 400L
        private const val FADE_OUT_DURATION: Long = 500L

        /**
         * Log tag taken from the class's simple name.
         */
        internal val TAG: String = ToolsAndButtonsView::class.java.simpleName
    }
}
