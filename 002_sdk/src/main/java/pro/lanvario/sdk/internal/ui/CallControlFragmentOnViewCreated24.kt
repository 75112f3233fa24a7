/*
 * Passes the Boolean enabled flag unchanged to the fragment's handleRemoteMicrophoneStatusUpdate.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated24(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        fragment.handleRemoteMicrophoneStatusUpdate(enabled)
    }
}
