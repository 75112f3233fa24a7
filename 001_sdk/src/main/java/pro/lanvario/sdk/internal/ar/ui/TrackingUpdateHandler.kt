/*
 * Passes each ArTrackingUpdate received straight to fragment.handleTrackingUpdate for handling.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.ar.ArTrackingUpdate

internal class TrackingUpdateHandler(private val fragment: ArFragment) : (ArTrackingUpdate) -> Unit {
    override fun invoke(it: ArTrackingUpdate) {
        fragment.handleTrackingUpdate(it)
    }
}
