// Stands in for the Kotlin Android Extensions' synthetic view properties of layout call_control_fragment (Fragment receiver).
package kotlinx.android.synthetic.main.call_control_fragment

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.SyntheticViews
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.widget.CallControlToggle

// Like the plugin's, these look the view up on each use and have platform types (SyntheticViews): a
// view that is not in the hierarchy (an uninflated button row, a stub already inflated) reads as null.

val Fragment.motionCallControlContainer get() = SyntheticViews.find<MotionLayout>(this, R.id.motionCallControlContainer)
/**
 * Each getter goes through SyntheticViews.find with the fragment, so reading any of these before
 * the fragment has a view, or after its view is gone, gives null. Repeated reads search the
 * hierarchy again each time, so a loop that uses a view many times can hold it in a local.
 */
val Fragment.callControlContainer get() = SyntheticViews.find<ViewGroup>(this, R.id.callControlContainer)
val Fragment.animCircle get() = SyntheticViews.find<View>(this, R.id.animCircle)
val Fragment.avatarImage get() = SyntheticViews.find<ImageView>(this, R.id.avatarImage)
val Fragment.avatarInitialText get() = SyntheticViews.find<TextView>(this, R.id.avatarInitialText)
val Fragment.avatarName get() = SyntheticViews.find<TextView>(this, R.id.avatarName)
val Fragment.callingDurationTextView get() = SyntheticViews.find<TextView>(this, R.id.callingDurationTextView)
val Fragment.callingIcon get() = SyntheticViews.find<ImageView>(this, R.id.callingIcon)
val Fragment.pillDurationTextView get() = SyntheticViews.find<TextView>(this, R.id.pillDurationTextView)
val Fragment.switchCameraButton get() = SyntheticViews.find<ImageButton>(this, R.id.switchCameraButton)
val Fragment.backToCallButton get() = SyntheticViews.find<ImageButton>(this, R.id.backToCallButton)
val Fragment.backToCallText get() = SyntheticViews.find<TextView>(this, R.id.backToCallText)
val Fragment.endCallButton get() = SyntheticViews.find<ImageButton>(this, R.id.endCallButton)
val Fragment.endCallText get() = SyntheticViews.find<TextView>(this, R.id.endCallText)
/**
 * These two property names match their ids exactly, snake case included.
 */
val Fragment.flash_view get() = SyntheticViews.find<View>(this, R.id.flash_view)
val Fragment.streemshot_watermark get() = SyntheticViews.find<ImageView>(this, R.id.streemshot_watermark)

/**
 * Once a stub has been inflated, its property reads null. Code that inflates through one of these
 * must therefore do it only once, or handle null.
 */
val Fragment.buttonLayoutStubInCallPro get() = SyntheticViews.find<ViewStub>(this, R.id.buttonLayoutStubInCallPro)
val Fragment.buttonLayoutStubInCallCustomer get() = SyntheticViews.find<ViewStub>(this, R.id.buttonLayoutStubInCallCustomer)
val Fragment.buttonLayoutStubOnsiteCustomer get() = SyntheticViews.find<ViewStub>(this, R.id.buttonLayoutStubOnsiteCustomer)
val Fragment.buttonLayoutStubOnsitePro get() = SyntheticViews.find<ViewStub>(this, R.id.buttonLayoutStubOnsitePro)

// in the button rows that the stubs inflate
val Fragment.micButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.micButton)
/**
 * These search the whole fragment view, so they find a button in whichever row has been inflated.
 * Before any stub is inflated they all read null.
 */
val Fragment.speakerButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.speakerButton)
val Fragment.cameraButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.cameraButton)
val Fragment.helpButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.helpButton)
val Fragment.recordButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.recordButton)
val Fragment.addPersonButton get() = SyntheticViews.find<CallControlToggle>(this, R.id.addPersonButton)
