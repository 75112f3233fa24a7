/*
 * TextView that truncates itself to lineMax lines with an optional ellipsis suffix and can switch
 * between the truncated and full text. onMeasure truncates after the superclass lays the text out,
 * and keeps the original in fullText only when allowExpansion is true. The expanded property then
 * swaps between full and truncated text and reports the new state to the listener.
 */
package pro.lanvario.sdk.internal.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import pro.lanvario.sdk.R

class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var fullText: CharSequence? = null
    var ellipsisText: String? = null
    var lineMax = Int.MAX_VALUE
    var onExpandStateChangeListener: (isExpanded: Boolean) -> Unit = {}
    /**
     * Does nothing, and skips the listener, while no full text is stored. Expanding also lifts
     * maxLines. Setting the current value again changes nothing but still calls the listener.
     */
    var expanded = false
    set(value) {
        if (fullText == null) {
            return
        }
        if (!field && value) {
            field = true
            maxLines = Int.MAX_VALUE
            text = fullText
        } else if (field && !value) {
            field = false
            text = getEllipsizedText(fullText)
        }
        onExpandStateChangeListener(field)
    }
    var allowExpansion = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // With the default lineMax of Int.MAX_VALUE this never triggers, so lineMax must be set
        // for any truncation.
        if (lineCount > lineMax && !expanded) {
            fullText = if (allowExpansion) {
                text
            } else {
                null
            }
            text = getEllipsizedText(text)
        }
    }

    private fun getEllipsizedText(text: CharSequence? = ""): String {
        if (text == null || layout == null) {
            return ""
        }
        val suffix = ellipsisText ?: ""
        val lineEndIndex = layout.getLineEnd((lineMax - 1).coerceAtLeast(0))
        val ellipsistedText =
            text.subSequence(0, (lineEndIndex - (suffix.length + 3)).coerceAtLeast(0)).toString() + suffix

        return ellipsistedText
    }

    init {
        attrs?.let {
            val styledAttrs = context.theme.obtainStyledAttributes(
                it,
                R.styleable.ExpandableTextView,
                defStyleAttr,
                0
            )
            try {
                styledAttrs.getString(R.styleable.ExpandableTextView_ellipsisText)?.let { value ->
                    Log.d(TAG, "Setting custom ellipsis text $value")
                    ellipsisText = value
                }
                // Without the attribute, lineMax stays Int.MAX_VALUE.
                lineMax = styledAttrs.getInteger(R.styleable.ExpandableTextView_lineMax, Int.MAX_VALUE)
            } finally {
                styledAttrs.recycle()
            }
        }
    }

    companion object {
        private val TAG = ExpandableTextView::class.java.simpleName
    }
}
