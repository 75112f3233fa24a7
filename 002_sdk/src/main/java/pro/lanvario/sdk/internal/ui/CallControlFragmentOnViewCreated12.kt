/*
 * Passes the Boolean enabled flag unchanged to the fragment's handleUpdateMicrophoneStatus.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated12(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        fragment.handleUpdateMicrophoneStatus(enabled)
    }
}
