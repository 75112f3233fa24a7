/*
 * Disposes a scoped ProController when its scope closes, skipping a null one.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.ar.ProController

internal object ProControllerCloser : (ProController?) -> Unit {
    override fun invoke(controller: ProController?) {
        controller?.dispose()
    }
}
