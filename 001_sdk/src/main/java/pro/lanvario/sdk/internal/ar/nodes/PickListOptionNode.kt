/*
 * Renders one pick list option as a view-based panel, with a radio button model near one side and
 * an optional info button near the other. The buttons are added at construction and placed from
 * the option width so they track the panel's edges. The view renderable is loaded lazily and
 * cached. On success, on the main thread, it is sized to the width, given a default background,
 * themed if a theme exists and filled with the option text. rootView and textView are set only in
 * that success step, so applyTheme and setText must run after them.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.FixedWidthViewSizer
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import pro.lanvario.model.proto.PickListTheme
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.applyStyle
import pro.lanvario.sdk.internal.extensions.toSingle

@RequiresApi(Build.VERSION_CODES.N)
internal class PickListOptionNode(
        private val presentation: PickListNode.Presentation.Option,
        private val theme: PickListTheme?,
        private val widthInMeters: Float
) : BaseNode<ViewRenderable>() {

    companion object {
        internal val TAG = PickListOptionNode::class.java.simpleName

        private val DEFAULT_BACKGROUND_COLOR = Color.parseColor("#E6FFFFFF")
    }

    private lateinit var rootView: View
    private lateinit var textView: TextView

    init {
        run {
            val radioButtonNode = RadioButtonNode().apply {
                name = "radio"
                // The radio sits 0.045 m in from the +x edge: for a 0.5 m width, x = 0.25 - 0.045
                // = 0.205.
                localPosition = Vector3(widthInMeters / 2 - 0.045f, -0.065048f, -0.010179341f)
                localScale = Vector3.one().scaled(0.06581481f)
            }
            addChild(radioButtonNode)
        }

        if (!presentation.hideInfoButton) {
            val infoButtonNode = InfoButtonNode().apply {
                name = "info"
                // Mirrors the radio on the -x side: for a 0.5 m width, x = 0.045 - 0.25 = -0.205.
                localPosition = Vector3(0.045f - widthInMeters / 2, -0.06700069f, -0.004883647f)
                localRotation = Quaternion(0.0010005676f, -0.70659167f, -0.026295893f, -0.70713204f)
                localScale = Vector3.one().scaled(0.025084967f)
            }
            addChild(infoButtonNode)
        }
    }

    /**
     * cache() shares one load among all subscribers, so the view is inflated and styled only once.
     */
    override val renderable: Maybe<ViewRenderable> by lazy {
        loadRenderable()
                .toMaybe()
                .cache()
    }

    private fun loadRenderable(): Single<ViewRenderable> {
        val loadRenderable = ViewRenderable
                .builder()
                .setView(context, R.layout.tutorial_step_element_pick_list_option_view)
                .build()
                .toSingle()
                .doOnSubscribe { Log.d(TAG, "Loading option view...") }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { r ->
                    r.horizontalAlignment = ViewRenderable.HorizontalAlignment.CENTER
                    // With horizontal centering, x = 0 is the panel's middle, which matches the
                    // symmetric ±width/2 offsets of the buttons.
                    r.verticalAlignment = ViewRenderable.VerticalAlignment.TOP

                    // A fixed width equal to widthInMeters keeps the panel edges where the button
                    // offsets expect them.
                    r.sizer = FixedWidthViewSizer(widthInMeters)

                    // background
                    rootView = r.view
                    rootView.background = GradientDrawable().apply {
                        setColor(DEFAULT_BACKGROUND_COLOR)
                    }

                    // text
                    textView = rootView.findViewById(R.id.tutorial_step_element_pick_list_option_text)!!

                    // Runs after rootView and textView are assigned, because applyTheme styles
                    // both.
                    theme?.let { applyTheme(it) }

                    setText(presentation.text)
                }

        return loadRenderable
    }

    private fun applyTheme(theme: PickListTheme) {
        // Each style part is optional, and a missing one leaves that view with its defaults.
        theme.optionViewStyle?.let { rootView.applyStyle(it, context) }
        theme.optionTextStyle?.let { textView.applyStyle(it, context.assets) }
    }

    private fun setText(text: String) {
        textView.text = text
    }

}
