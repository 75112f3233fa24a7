/*
 * Forwards each Throwable to the fragment's handleViewModelError without handling it here.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated23(private val fragment: CallControlFragment) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        fragment.handleViewModelError(error)
    }
}
