/*
 * Callback that passes each duration string, untouched here, to the fragment's
 * handleRemoteCallDuration.
 */
package pro.lanvario.sdk.internal.ui

private class CallControlFragmentOnViewCreated8(
    private val fragment: CallControlFragment,
) : (String) -> Unit {
    override fun invoke(duration: String) {
        fragment.handleRemoteCallDuration(duration)
    }
}
