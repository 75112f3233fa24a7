package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated13(private val fragment: CallControlFragment) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        fragment.handleViewModelError(p1)
    }
}
