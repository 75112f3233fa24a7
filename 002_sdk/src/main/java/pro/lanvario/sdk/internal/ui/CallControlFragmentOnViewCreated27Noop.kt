/*
 * Stateless no-argument callback whose invocation has no effect at all.
 */
package pro.lanvario.sdk.internal.ui

private object CallControlFragmentOnViewCreated27Noop : () -> Unit {
    override fun invoke() {}
}
