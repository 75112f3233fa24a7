/*
 * Passes the Boolean show flag unchanged to the fragment's handleShowCallUi.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated10(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(show: Boolean) {
        fragment.handleShowCallUi(show)
    }
}
