/*
 * Recolors the arrow model from a stream of presentations. Once the renderable has loaded, each
 * presentation's color string becomes an opaque material. Each material is paired with the
 * renderable so the subscriber can assign it, and errors are logged under TAG.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.toSingle

@RequiresApi(Build.VERSION_CODES.N)
class ArrowNode(private val presentations: Observable<Presentation>) : ModelRenderableNode(R.raw.arrow) {

    companion object {
        private val TAG = ArrowNode::class.java.simpleName
    }

    override fun onActivate() {
        super.onActivate()
        applyPresentations()
    }

    // Builds an opaque material from each presentation's color and applies it to the arrow model.
    private fun applyPresentations() {
        renderable.flatMapObservable { arrow ->
            presentations.concatMapSingle {
                MaterialFactory
                        .makeOpaqueWithColor(context, Color(android.graphics.Color.parseColor(it.color)))
                        .toSingle()
            }.map {
                Pair(arrow, it)
            }
        }.uiSubscribe(this, { Log.e(TAG, "Error applying presentation", it) }) { (arrow, color) ->
            arrow.material = color
        }
    }

    /**
     * color must be a string parseColor accepts, such as "#FF0000" or "#80FF0000".
     */
    class Presentation(transform: Transform, val color: String): NodePresentation(transform)
}
