/*
 * Shows a centred text label as a view renderable, sized through calculateSize with a default
 * width of 0.1 meters. Activation runs BaseNode's load and then a second subscription to the same
 * cached renderable, which writes the initial label. The TextView that holds the label exists only
 * after that load succeeds.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
internal class LabelTextNode(val initialLabel: String) : BaseNode<ViewRenderable>() {
    /**
     * Assigned in loadRenderable's success step, so calling setLabel before the renderable has
     * loaded throws.
     */
    private lateinit var contentView: TextView
    override val renderable: Maybe<ViewRenderable>
        get() = renderableDelegate.value

    companion object {
        private val TAG = LabelTextNode::class.java.simpleName

        private const val LABEL_WIDTH_DEFAULT_SCALE_METERS = 0.1f
    }

    private val renderableDelegate = lazy { loadRenderable().toMaybe().cache() }

    override fun onActivate() {
        super.onActivate()

        // Because the Maybe is cached, this second subscription shares the first load, and
        // doOnSuccess has already assigned contentView by the time setLabel runs.
        renderable.uiSubscribe(
            this,
            { LanvarioLog.logError(TAG, "Error getting renderable", it) },
            { setLabel(initialLabel) }
        )
    }

    fun setLabel(label: String) {
        contentView.text = label
    }

    private fun loadRenderable(): Single<ViewRenderable> {
        return ViewRenderable.builder()
            .setView(context, R.layout.measure_node_text_view)
            .build()
            .toSingle()
            .doOnSubscribe { Log.d(TAG, "Loading text view") }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Centred on both axes, so the view is laid out around the node's position.
                it.horizontalAlignment = ViewRenderable.HorizontalAlignment.CENTER
                it.verticalAlignment = ViewRenderable.VerticalAlignment.CENTER
                it.sizer = object : ScaleWithCameraDistanceViewSizer {
                    override fun getSize(view: View): Vector3 =
                        calculateSize(
                            view,
                            this@LabelTextNode.scene,
                            this@LabelTextNode,
                            LABEL_WIDTH_DEFAULT_SCALE_METERS
                        )
                }

                val rootView = it.view
                contentView = rootView.findViewById<TextView>(R.id.measure_node_text_view)!!
            }
    }
}
