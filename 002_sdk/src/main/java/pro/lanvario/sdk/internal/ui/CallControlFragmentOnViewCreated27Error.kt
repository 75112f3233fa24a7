/*
 * Error callback that passes each Throwable unchanged to the fragment's handleViewModelError.
 */
package pro.lanvario.sdk.internal.ui

private class CallControlFragmentOnViewCreated27Error(
    private val fragment: CallControlFragment,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        fragment.handleViewModelError(throwable)
    }
}
