/*
 * Shows a text item in AR as an Android view wrapped in a Sceneform ViewRenderable, then rewrites
 * that view's title, content and styling for each presentation received. Building the renderable
 * inflates the layout and captures the root, title and content views that every later update
 * writes to. On activation the presentations stream is chained to the renderable through
 * delaySubscription and applied on each emission, so it depends on those view fields having been
 * assigned by the load.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.google.ar.sceneform.rendering.FixedWidthViewSizer
import com.google.ar.sceneform.rendering.ViewRenderable

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Text
import pro.lanvario.model.proto.TextTheme
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.applyStyle
import pro.lanvario.sdk.internal.extensions.delaySubscription
import pro.lanvario.sdk.internal.extensions.toSingle

@RequiresApi(Build.VERSION_CODES.N)
internal class TextNode(
        private val textItem: Text.Item,
        private val presentations: Observable<Presentation>
) : BaseNode<ViewRenderable>() {
    companion object {
        private val TAG = TextNode::class.java.simpleName
        private val DEFAULT_BACKGROUND_COLOR = Color.parseColor("#E6FFFFFF")
    }

    /**
     * Assigned only in loadRenderable's success handler; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView

    /**
     * cache() lets every subscriber share one build, so the layout is inflated and the view fields
     * assigned once.
     */
    override val renderable: Maybe<ViewRenderable> by lazy { loadRenderable().toMaybe().cache() }


    override fun onActivate() {
        super.onActivate()
        // Errors are only logged, so a failed load or a bad presentation leaves the view as it
        // was.
        presentations
                .delaySubscription(renderable)
                .uiSubscribe(
                        bindTo = this,
                        onError = { error ->
                            Log.e(TAG, "Error applying presentation", error)
                        },
                        onNext = this::applyPresentation
                )
    }


    private fun loadRenderable(): Single<ViewRenderable> {
        return ViewRenderable.builder()
                .setView(context, R.layout.tutorial_step_element_text_view)
                .build()
                .toSingle()
                .doOnSubscribe { }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { renderable ->
                    renderable.apply {
                        horizontalAlignment = ViewRenderable.HorizontalAlignment.CENTER
                        // With TOP alignment the view's top edge sits at the node's origin and the
                        // text hangs below it.
                        verticalAlignment = ViewRenderable.VerticalAlignment.TOP
                        // A width of zero or less keeps the default sizer; 0.5 fixes the view at
                        // half a metre wide, with the height following the view's aspect ratio.
                        if (textItem.widthInMeters > 0) {
                            sizer = FixedWidthViewSizer(textItem.widthInMeters)
                        }
                    }
                    rootView = renderable.view
                    rootView.background = GradientDrawable().apply {
                        setColor(DEFAULT_BACKGROUND_COLOR)
                    }
                    titleView = rootView.findViewById(R.id.tutorial_step_element_text_title)
                    contentView = rootView.findViewById(R.id.tutorial_step_element_text_content)
                }
    }


    private fun applyPresentation(presentation: Presentation) {
        setTitle(presentation.title)
        setContent(presentation.content)
        // A null theme leaves the previous styling in place, because nothing resets it.
        presentation.theme?.let { applyTheme(it) }
    }


    private fun setTitle(title: String) {
        titleView.text = title
        // GONE rather than INVISIBLE, so a blank or whitespace-only title takes no layout space.
        titleView.visibility = if (title.isBlank()) View.GONE else View.VISIBLE
    }


    private fun setContent(content: String) {
        contentView.text = content
        contentView.visibility = if (content.isBlank()) View.GONE else View.VISIBLE
    }


    private fun applyTheme(theme: TextTheme) {
        theme.viewStyle?.let { rootView.applyStyle(it, context) }
        theme.titleStyle?.let { titleView.applyStyle(it, context.assets) }
        theme.contentStyle?.let { contentView.applyStyle(it, context.assets) }
    }


    /**
     * The transform goes to NodePresentation; the text fields are read by applyPresentation.
     */
    class Presentation(
            transform: Transform,
            val title: String,
            val content: String,
            val theme: TextTheme?)
        : NodePresentation(transform)
}
