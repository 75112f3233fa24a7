/*
 * Shows a pick list as a vertical stack of option nodes that is rebuilt each time the presentation
 * stream emits. On activation the node subscribes to the presentations. Each emission removes the
 * current option children and builds new ones from that emission's options and theme. All options
 * share one width, chosen once at construction.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.Renderable
import io.reactivex.Observable
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.model.proto.PickList
import pro.lanvario.model.proto.PickListTheme

@RequiresApi(Build.VERSION_CODES.N)
class PickListNode internal constructor(
        pickListItem: PickList.Item,
        private val presentations: Observable<Presentation>
) : BaseNode<Renderable>() {

    companion object {
        internal val TAG = PickListNode::class.java.simpleName

        private const val DEFAULT_PICK_LIST_WIDTH_IN_METERS = 0.5f
    }

    /**
     * A width of zero or less, such as an unset value, falls back to 0.5 m.
     */
    private val widthInMeters = if (pickListItem.widthInMeters > 0f) {
        pickListItem.widthInMeters
    } else {
        DEFAULT_PICK_LIST_WIDTH_IN_METERS
    }

    override fun onActivate() {
        super.onActivate()

        // Stream errors are only logged here and trigger no rebuild.
        presentations.uiSubscribe(this, {
            // error
            Log.e(TAG, "Error applying presentation", it)
        }) {
            replaceOptions(it.options, it.theme)
        }
    }

    private fun replaceOptions(options: List<Presentation.Option>, theme: PickListTheme?) {
        Log.d(TAG, "Updating pick list options...")

        // Only option children are removed, so any other children of this node stay in place.
        children.filterIsInstance<PickListOptionNode>().forEach {
            removeChild(it)
        }

        // This local list shadows the node's own children property inside this method.
        val children = options.mapIndexed { i, option ->
            PickListOptionNode(option, theme, widthInMeters).apply {
                name = "option:$i"
                // Options stack downward 0.1 m apart, so option 0 sits at y = 0 and option 2 at y
                // = -0.2.
                localPosition = Vector3(
                        0f,
                        -0.1f * i,
                        0f
                )
            }
        }

        children.forEach { addChild(it) }
    }

    class Presentation(
            transform: Transform,
            val options: List<Option>,
            val theme: PickListTheme?
    ) : NodePresentation(transform) {
        class Option(val text: String, val hideInfoButton: Boolean)
    }

}
