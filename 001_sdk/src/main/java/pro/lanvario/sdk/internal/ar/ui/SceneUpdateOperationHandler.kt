/*
 * Forwards each ArNodeOperation received to fragment.handleSceneUpdate, adding no logic of its
 * own.
 */
package pro.lanvario.sdk.internal.ar.ui

internal class SceneUpdateOperationHandler(private val fragment: ArFragment) :
    (ArNodeOperation) -> Unit {

    override fun invoke(it: ArNodeOperation) {
        fragment.handleSceneUpdate(it)
    }
}
