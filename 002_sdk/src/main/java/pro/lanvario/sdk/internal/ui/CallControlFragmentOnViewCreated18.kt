package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated18(private val fragment: CallControlFragment) : (CallControlViewModel.DialogData) -> Unit {

    override fun invoke(p1: CallControlViewModel.DialogData) {
        // The dialog content comes entirely from the view model's DialogData.
        fragment.handleDialogData(p1)
    }
}
