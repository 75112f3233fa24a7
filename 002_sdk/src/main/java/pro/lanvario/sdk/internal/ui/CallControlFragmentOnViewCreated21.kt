/*
 * Hands any Throwable received to the fragment's handleViewModelError, doing nothing else.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated21(private val fragment: CallControlFragment) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        fragment.handleViewModelError(error)
    }
}
