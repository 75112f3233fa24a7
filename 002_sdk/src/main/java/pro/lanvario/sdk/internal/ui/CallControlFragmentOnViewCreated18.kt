/*
 * Hands each CallControlViewModel.DialogData value to the fragment's handleDialogData with no
 * checks or changes.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated18(private val fragment: CallControlFragment) : (CallControlViewModel.DialogData) -> Unit {

    override fun invoke(dialogData: CallControlViewModel.DialogData) {
        fragment.handleDialogData(dialogData)
    }
}
