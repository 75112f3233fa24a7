/*
 * Disposal callback that calls destroy on a ToolViewModel, skipping null.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.tool.ToolViewModel

internal object ToolViewModelDestroyer : (ToolViewModel?) -> Unit {
    override fun invoke(viewModel: ToolViewModel?) {
        viewModel?.destroy()
    }
}
