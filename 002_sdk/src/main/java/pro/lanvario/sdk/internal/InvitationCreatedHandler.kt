/*
 * Wraps a created invitation in an InvitationCreated result and hands it to the given result
 * callback.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class InvitationCreatedHandler(
    private val resultCallback: (Lanvario.CreateInvitationResult) -> Unit
) : (Lanvario.LanvarioInvitation) -> Unit {
    override fun invoke(lanvarioInvitation: Lanvario.LanvarioInvitation) {
        resultCallback(Lanvario.CreateInvitationResult.InvitationCreated(lanvarioInvitation))
    }
}
