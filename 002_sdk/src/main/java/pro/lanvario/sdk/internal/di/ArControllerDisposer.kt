/*
 * Disposal callback that calls dispose on an ArController, skipping null.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.ar.ArController

internal object ArControllerDisposer : (ArController?) -> Unit {
    override fun invoke(controller: ArController?) {
        controller?.dispose()
    }
}
