/*
 * Error callback that passes each Throwable unchanged to the fragment's handleViewModelError.
 */
package pro.lanvario.sdk.internal.ui

private class CallControlFragmentOnViewCreated3(
    private val fragment: CallControlFragment,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        fragment.handleViewModelError(throwable)
    }
}
