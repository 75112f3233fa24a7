/*
 * Error callback that logs a warning when applying a transform to a node fails. The warning
 * carries the fragment's tag, the node's name and the throwable, and nothing is rethrown.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.ar.sceneform.Node
import pro.lanvario.sdk.internal.logging.LanvarioLog

internal class TransformErrorLogger(
    private val node: Node
) : (Throwable) -> Unit {

    override fun invoke(exception: Throwable) {
        LanvarioLog.logWarn(ArFragment.TAG, "Error applying transform for ${node.name}", exception)
    }
}
