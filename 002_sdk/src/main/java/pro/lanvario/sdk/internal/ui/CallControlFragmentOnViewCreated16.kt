/*
 * Passes the Boolean enabled flag unchanged to the fragment's handleUpdateSpeakerStatus.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated16(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        fragment.handleUpdateSpeakerStatus(enabled)
    }
}
