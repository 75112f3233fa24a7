/*
 * Zero-argument callback whose invoke does nothing and returns Unit.
 */
package pro.lanvario.sdk.internal.ui

private object OnViewCreated21Action : () -> Unit {
    override fun invoke() {
    }
}
