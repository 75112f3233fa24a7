/*
 * Shows an arrow model in the AR scene and recolors it whenever a new presentation arrives. Once
 * the node is activated and its renderable has loaded, each presentation's colour string becomes
 * an opaque material. The material is then set on the renderable from the subscription, and any
 * error is logged.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.Observable
import pro.lanvario.ar.sceneform.rendering.Color
import pro.lanvario.ar.sceneform.rendering.MaterialFactory
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
internal class ArrowNode(
    private val presentations: Observable<Presentation>
) : ModelRenderableNode(R.raw.arrow) {
    /**
     * The color string goes to Color.parseColor, so it needs a form such as "#FF0000"; an
     * unparseable value ends the stream with a logged error.
     */
    class Presentation(transform: Transform, val color: String) :
        NodePresentation(transform)

    override fun onActivate() {
        super.onActivate()

        applyPresentations()
    }

    private fun applyPresentations() {
        renderable
            .flatMapObservable { renderable ->
                presentations.concatMapSingle { presentation ->
                    MaterialFactory.makeOpaqueWithColor(
                        context, Color(android.graphics.Color.parseColor(presentation.color))
                    ).toSingle()
                }.map {
                    // The renderable is paired with each material so the subscriber can set it
                    // without looking it up again.
                    renderable to it
                }
            }
            .uiSubscribe(
                this,
                { LanvarioLog.logError(TAG, "Error applying presentation", it) },
                { (renderable, color) ->
                    renderable.material = color
                }
            )
    }

    companion object {
        private val TAG = ArrowNode::class.java.simpleName
    }
}
