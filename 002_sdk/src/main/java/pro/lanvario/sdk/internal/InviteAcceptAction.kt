/*
 * Handles the dialog's accept: it first reports InviteAccepted with the invitation code, then
 * starts the Lanvario activity for that code as the local customer. Any start error reaches the
 * same callback through DialogErrorHandler, so the callback may see InviteAccepted followed by
 * Error.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class InviteAcceptAction(
    private val lanvarioImpl: LanvarioImpl,
    val resultCallback: ((Lanvario.InvitationDialogResult) -> Unit)?,
    private val lanvarioInvitation: Lanvario.LanvarioInvitation,
    private val activityOrFragmentParam: LanvarioImpl.ActivityOrFragmentParam
) : () -> Unit {
    override fun invoke() {
        resultCallback?.invoke(Lanvario.InvitationDialogResult.InviteAccepted(lanvarioInvitation.invitationCode))
        lanvarioImpl.startLanvarioActivity(
            activityOrFragmentParam,
            lanvarioInvitation.invitationCode,
            Lanvario.SessionConfig.LOCAL_CUSTOMER,
            DialogErrorHandler(this)
        )
    }
}
