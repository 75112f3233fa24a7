/*
 * Calls the fragment's handleBackToCallRequest, ignoring the Boolean value it receives.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated26(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(request: Boolean) {
        fragment.handleBackToCallRequest()
    }
}
