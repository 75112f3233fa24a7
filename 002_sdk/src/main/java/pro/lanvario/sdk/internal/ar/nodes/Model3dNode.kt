package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.Observable
import pro.lanvario.ar.sceneform.rendering.ModelRenderable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.Model3d
import pro.lanvario.model.proto.Model3d.Animation
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Shows a model loaded from the item's file and applies each presentation together with the loaded
 * renderable.
 */
@RequiresApi(Build.VERSION_CODES.N)
class Model3dNode(
        model3dItem: Model3d.Item,
        private val presentations: Observable<Model3dNode.Presentation>
) : ModelRenderableNode(model3dItem.file) {

    companion object {
        val TAG: String = Model3dNode::class.java.simpleName
    }

    override fun onActivate() {
        super.onActivate()

        val nodePresentationObservable =
                renderable.flatMapObservable { renderable ->
                    presentations.map {
                        renderable to it
                    }
                }
        uiSubscribe(
                nodePresentationObservable,
                this,
                { LanvarioLog.logError(TAG, "Error applying presentation", it) },
                { (renderable, presentation) -> applyPresentation(renderable, presentation) })
    }

    private fun applyPresentation(
        renderable: ModelRenderable,
        presentation: Presentation
    ) {
    }

    class Presentation(transform: Transform, val animation: Animation) :
            NodePresentation(transform)
}
