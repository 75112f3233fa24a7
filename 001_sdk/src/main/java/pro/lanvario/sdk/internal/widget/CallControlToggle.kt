/*
 * Compound toggle that pairs a CheckableImageButton with a text label, reading the icon, starting
 * state and two label strings from XML attributes. The checked state lives only in the inner
 * button. Both the isChecked property and clicks go through that button and then refresh the
 * label. The label shows the primary text while the state matches the starting state and the
 * secondary text otherwise.
 */
package pro.lanvario.sdk.internal.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import pro.lanvario.sdk.R

/**
 * The constructor takes a non-null AttributeSet, so it can only be built where one is supplied, as
 * in XML inflation.
 */
class CallControlToggle(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    private var startsChecked = false
    private var textPrimary: String? = null
    private var textSecondary: String? = null
    private lateinit var buttonText: TextView
    lateinit var imageButton: CheckableImageButton

    var isChecked: Boolean
    get() = imageButton.isChecked
    set(value) {
        imageButton.isChecked = value
        updateText()
    }

    /**
     * A video-only call has no audio: the toggle shows off and not activated.
     */
    fun setVideoOnly() {
        isChecked = false
        isActivated = false
    }

    /**
     * Leaves the label alone when no secondary text was given. Example: with startsChecked true,
     * unchecking shows textSecondary and checking again restores textPrimary.
     */
    private fun updateText() {
        if (textSecondary != null) {
            buttonText.text = if (imageButton.isChecked == startsChecked) textPrimary else textSecondary
        }
    }

    /**
     * Puts the listener on the inner button rather than on this layout. The button toggles itself
     * in performClick before this runs, so the listener sees the new state and the label then
     * follows it.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        imageButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                listener?.onClick(view)
                updateText()
            }

        })
    }

    init {
        inflate(context, R.layout.call_control_toggle_button, this);
        imageButton = findViewById(R.id.toggleButton)
        buttonText = findViewById(R.id.buttonText)
        context.obtainStyledAttributes(attrs, R.styleable.CallControlToggle).apply {
            imageButton.setImageDrawable(getDrawable(R.styleable.CallControlToggle_image))
            startsChecked = getBoolean(R.styleable.CallControlToggle_startsChecked, false)
            textPrimary = getString(R.styleable.CallControlToggle_textPrimary)
            textSecondary = getString(R.styleable.CallControlToggle_textSecondary)
            recycle()
        }

        imageButton.isChecked = startsChecked
        // The first label is the primary text, matching the starting checked state just applied.
        buttonText.text = textPrimary
    }
}
