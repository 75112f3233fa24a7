// Stands in for the Kotlin Android Extensions' synthetic view properties of layout tutorial_step_fragment (View receiver).
package kotlinx.android.synthetic.main.tutorial_step_fragment.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import kotlinx.android.synthetic.main.SyntheticViews
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.widget.ExpandableTextView

// Like the plugin's, these look the view up under the receiver on each use (platform types, SyntheticViews).

val View.stepDetailsRoot get() = SyntheticViews.find<LinearLayout>(this, R.id.stepDetailsRoot)
/**
 * These search under whatever view they are called on, not under a fragment, so the result depends
 * only on that receiver. Calling one on a view outside the step layout gives null.
 */
val View.stepButtonsRoot get() = SyntheticViews.find<FrameLayout>(this, R.id.stepButtonsRoot)
val View.closeButtonContainer get() = SyntheticViews.find<ConstraintLayout>(this, R.id.closeButtonContainer)
val View.tutorialStepTitle get() = SyntheticViews.find<TextView>(this, R.id.tutorialStepTitle)
val View.titleDivider get() = SyntheticViews.find<View>(this, R.id.titleDivider)
val View.tutorialStepDescriptionShort get() = SyntheticViews.find<ExpandableTextView>(this, R.id.tutorialStepDescriptionShort)
/**
 * View.findViewById also matches the receiver itself. So reading descriptionScrollView on the
 * scroll view returns that same view.
 */
val View.descriptionScrollView get() = SyntheticViews.find<NestedScrollView>(this, R.id.descriptionScrollView)
val View.tutorialStepDescriptionFull get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tutorialStepDescriptionFull)
val View.collapseDescriptionButton get() = SyntheticViews.find<Button>(this, R.id.collapseDescriptionButton)
val View.stepProgress get() = SyntheticViews.find<TextView>(this, R.id.stepProgress)
val View.navButtonContainer get() = SyntheticViews.find<ConstraintLayout>(this, R.id.navButtonContainer)
val View.stepGoBackButton get() = SyntheticViews.find<Button>(this, R.id.stepGoBackButton)
val View.stepGoForwardButton get() = SyntheticViews.find<Button>(this, R.id.stepGoForwardButton)
