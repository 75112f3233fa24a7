/*
 * Callback that passes each Boolean visibility value straight to the fragment's handleUiVisible.
 */
package pro.lanvario.sdk.internal.ui

private class CallControlFragmentOnViewCreated6(
    private val fragment: CallControlFragment,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        fragment.handleUiVisible(visible)
    }
}
