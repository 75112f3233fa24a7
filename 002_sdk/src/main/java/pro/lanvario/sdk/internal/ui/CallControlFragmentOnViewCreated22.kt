/*
 * Passes each Orientation value it receives to the fragment's handleOrientationUpdate, doing
 * nothing else with it.
 */
package pro.lanvario.sdk.internal.ui

import pro.lanvario.sdk.internal.util.Orientation

internal class CallControlFragmentOnViewCreated22(private val fragment: CallControlFragment) : (Orientation) -> Unit {

    override fun invoke(orientation: Orientation) {
        fragment.handleOrientationUpdate(orientation)
    }
}
