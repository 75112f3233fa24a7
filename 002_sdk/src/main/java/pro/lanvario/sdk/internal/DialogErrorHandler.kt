/*
 * Passes any error to the dialog action's result callback as an Error result, and does nothing
 * when that callback is null.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class DialogErrorHandler(
    private val dialogAction: InviteAcceptAction
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        dialogAction.resultCallback?.invoke(Lanvario.InvitationDialogResult.Error(error))
    }
}
