/*
 * Handles the dialog's decline by only reporting InviteDeclined with the invitation code, and does
 * nothing when the callback is null.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class InviteDeclineAction(
    private val resultCallback: ((Lanvario.InvitationDialogResult) -> Unit)?,
    private val lanvarioInvitation: Lanvario.LanvarioInvitation
) : () -> Unit {
    override fun invoke() {
        resultCallback?.invoke(Lanvario.InvitationDialogResult.InviteDeclined(lanvarioInvitation.invitationCode))
    }
}
