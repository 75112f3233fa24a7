/*
 * Passes the Boolean enabled flag unchanged to the fragment's handleUpdateCameraStatus.
 */
package pro.lanvario.sdk.internal.ui

internal class CallControlFragmentOnViewCreated14(private val fragment: CallControlFragment) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        fragment.handleUpdateCameraStatus(enabled)
    }
}
