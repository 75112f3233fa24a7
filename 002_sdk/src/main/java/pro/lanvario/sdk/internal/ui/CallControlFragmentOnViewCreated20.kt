/*
 * Ignores the Unit value it receives and calls the fragment's handleStreemshotRequest.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated20(private val fragment: CallControlFragment) : (Unit) -> Unit {

    override fun invoke(request: Unit) {
        fragment.handleStreemshotRequest()
    }
}
