/*
 * Image button implementing Checkable: a click flips a private checked flag. Each change refreshes
 * the drawable state so state_checked selectors can react, and it notifies accessibility services.
 * The flag is exposed through an accessibility delegate and kept in the saved instance state. It
 * can also be preset with android:checked in XML or in the theme style.
 */
package pro.lanvario.sdk.internal.widget

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import pro.lanvario.sdk.R

/**
 * Single-entry state set that is merged into the drawable state while the button is checked.
 */
private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)

class CheckableImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle
) : AppCompatImageButton(context, attrs, defStyleAttr), Checkable {
    private var _checked = false

    // Reserves room for the extra entry before asking the superclass for its states, then merges
    // state_checked in. When unchecked, the superclass result is returned unchanged.
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState: IntArray
        if (isChecked) {
            val checkedDrawableState = super.onCreateDrawableState(
                extraSpace + CHECKED_STATE_SET.size
            )
            drawableState = mergeDrawableStates(checkedDrawableState, CHECKED_STATE_SET)
        } else {
            drawableState = super.onCreateDrawableState(extraSpace)
        }
        return drawableState
    }

    // Toggles before super.performClick, so click listeners already see the new state.
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    override fun isChecked(): Boolean {
        return _checked
    }

    // Acts only on a real change, so setting the same value again neither redraws nor sends an
    // accessibility event.
    override fun setChecked(checked: Boolean) {
        if (_checked != checked) {
            this._checked = checked
            refreshDrawableState()
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        }
    }

    override fun toggle() {
        isChecked = !_checked
    }

    // Carries the checked flag across view recreation. In the parcel it is stored as one byte, 1
    // for checked and 0 otherwise.
    private class SavedState : BaseSavedState {
        var checked: Boolean = false

        constructor(parcelable: Parcelable?) : super(parcelable)
        private constructor(source: Parcel) : super(source) {
            checked = source.readByte() != 0.toByte()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeByte((if (checked) 1 else 0).toByte())
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(source: Parcel): SavedState {
                        return SavedState(source)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val ss = SavedState(super.onSaveInstanceState())
        ss.checked = isChecked()
        return ss
    }

    // States not built by onSaveInstanceState here go to the superclass as they are. Otherwise the
    // superclass gets its nested state and the flag is reapplied through setChecked.
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        isChecked = state.checked
    }

    init {
        // The delegate marks the node as checkable and copies the current flag into accessibility
        // events and node info.
        ViewCompat.setAccessibilityDelegate(
            this,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                    super.onInitializeAccessibilityEvent(host, event)
                    event?.isChecked = isChecked
                }

                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info?.isCheckable = true
                    info?.isChecked = isChecked
                }
            })

        // Reads android:checked with the current flag, false at this point, as the default. The
        // TypedArray is recycled even if reading throws.
        attrs?.let {
            val styledAttrs = context.theme.obtainStyledAttributes(
                it, R.styleable.CheckableImageButton, defStyleAttr, 0
            )
            try {
                isChecked = styledAttrs.getBoolean(R.styleable.CheckableImageButton_android_checked, _checked)
            } finally {
                styledAttrs.recycle()
            }
        }
    }
}
