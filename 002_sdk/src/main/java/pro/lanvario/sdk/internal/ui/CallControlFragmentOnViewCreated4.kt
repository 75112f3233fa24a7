/*
 * Callback that hands every UiState it receives to the fragment's handleUiStateChange, unchanged.
 */
package pro.lanvario.sdk.internal.ui

private class CallControlFragmentOnViewCreated4(
    private val fragment: CallControlFragment,
) : (CallControlViewModel.UiState) -> Unit {
    override fun invoke(uiState: CallControlViewModel.UiState) {
        fragment.handleUiStateChange(uiState)
    }
}
