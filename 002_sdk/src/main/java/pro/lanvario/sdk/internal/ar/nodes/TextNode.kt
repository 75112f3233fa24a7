/*
 * Inflates a text layout into a view renderable, cached so it is built once, and fills its title
 * and content from a stream of presentations. The renderable's success step stores the root, title
 * and content views in lateinit fields. onActivate subscribes to presentations through
 * delaySubscription(renderable), and each presentation sets the text and then the optional theme.
 * applyPresentation reads those fields, so it must not run before the renderable has loaded.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.annotation.RequiresApi

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import pro.lanvario.ar.sceneform.rendering.FixedWidthViewSizer
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Text
import pro.lanvario.model.proto.TextTheme
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.applyStyle
import pro.lanvario.sdk.internal.extensions.delaySubscription
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
class TextNode(
        private val textItem: Text.Item,
        private val presentations: Observable<Presentation>
) : BaseNode<ViewRenderable>() {
    companion object {
        internal val TAG: String = TextNode::class.java.simpleName
        /**
         * ARGB hex: alpha E6 is 230 of 255, so the background is white at about 90% opacity.
         */
        private val DEFAULT_BACKGROUND_COLOR = Color.parseColor("#E6FFFFFF")
    }

    class Presentation(
            transform: Transform,
            val title: String,
            val content: String,
            val theme: TextTheme?
    ) : NodePresentation(transform)

    private lateinit var rootView: View
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView

    /**
     * Lazy defers inflation until the renderable is first read, and cache() makes every later
     * subscriber reuse that one renderable and its views.
     */
    private val lazyRenderable: Maybe<ViewRenderable> by lazy {
        loadRenderable()
                .toMaybe()
                .cache()
    }

    override val renderable: Maybe<ViewRenderable>
        get() = lazyRenderable

    override fun onActivate() {
        super.onActivate()

        // Errors from the presentation stream are only logged, and uiSubscribe receives this node.
        presentations
                .delaySubscription(renderable)
                .uiSubscribe(
                        this,
                        onError = { LanvarioLog.logError(TAG, "Error applying presentation", it) },
                        onNext = ::applyPresentation
                )
    }

    private fun loadRenderable(): Single<ViewRenderable> {
        return ViewRenderable
                .builder()
                .setView(context, R.layout.tutorial_step_element_text_view)
                .build()
                .toSingle()
                .doOnSubscribe { Log.d(TAG, "Loading text view") }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    it.verticalAlignment = ViewRenderable.VerticalAlignment.TOP
                    it.horizontalAlignment = ViewRenderable.HorizontalAlignment.CENTER
                    // A width of zero or less leaves the renderable's own sizer in place.
                    if (textItem.widthInMeters > 0) it.sizer = FixedWidthViewSizer(textItem.widthInMeters)
                    rootView = it.view

                    rootView.background = GradientDrawable().apply { setColor(DEFAULT_BACKGROUND_COLOR) }

                    // The !! assertions throw if the layout lacks either id, and the node then
                    // never gets its text views.
                    titleView = rootView.findViewById(R.id.tutorial_step_element_text_title)!!
                    contentView = rootView.findViewById(R.id.tutorial_step_element_text_content)!!
                }
    }

    private fun applyPresentation(presentation: Presentation) {
        setTitle(presentation.title)
        setContent(presentation.content)
        // A null theme leaves the styling from earlier presentations unchanged.
        presentation.theme?.let(::applyTheme)
    }

    private fun setTitle(title: String) {
        titleView.text = title
        // A blank title such as "  " is still assigned, but its view is hidden with GONE, so it
        // takes no space.
        titleView.visibility = if (title.isBlank()) View.GONE else View.VISIBLE
    }

    private fun setContent(content: String) {
        contentView.text = content
        contentView.visibility = if (content.isBlank()) View.GONE else View.VISIBLE
    }

    private fun applyTheme(theme: TextTheme) {
        // The root style is given the context, while the two text styles are given only its
        // assets.
        theme.viewStyle?.let { rootView.applyStyle(it, context) }
        theme.titleStyle?.let { titleView.applyStyle(it, context.assets) }
        theme.contentStyle?.let { contentView.applyStyle(it, context.assets) }
    }
}
