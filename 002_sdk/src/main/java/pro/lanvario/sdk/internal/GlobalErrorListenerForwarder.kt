/*
 * Forwards each error to the configured global error listener, returning null when none is set.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class GlobalErrorListenerForwarder(
    private val configuration: Lanvario.Configuration
) : (Throwable) -> Unit? {
    override fun invoke(error: Throwable) = configuration.globalErrorListener?.invoke(error)
}
