/*
 * Checks the current invitation against the code the caller asked to start. On a match, it
 * requests the Lanvario start with the parent's activity or fragment and session config, plus the
 * invitation's participant, reference id and room sid.
 */
package pro.lanvario.sdk.internal

import android.util.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.sdk.internal.model.CurrentUser

internal class InvitationStartCompletable(
    private val parent: ActivityStartCompletable,
    private val user: CurrentUser
) : Function<Invitation, CompletableSource> {
    override fun apply(invitation: Invitation): CompletableSource {
        // Order matters here: a consumed invitation fails with InvitationConsumedException even
        // when its code matches. Only an unconsumed invitation whose code equals the requested one
        // is started, and any other fails as a mismatch.
        return when {
            invitation.consumed -> Completable.error(InvitationConsumedException())
            invitation.code == parent.invitationCode -> {
                Log.d(
                    LanvarioImpl.TAG,
                    "Starting LanvarioActivity for invitation for local user $user"
                )
                parent.lanvarioImpl.requestStartLanvario(
                    parent.activityOrFragmentParam,
                    parent.localParticipantSessionConfig.impl,
                    ParticipantRequestInternal.fromInvitation(invitation),
                    invitation.referenceId,
                    invitation.roomSid
                )
            }
            else -> Completable.error(InvitationMismatchException())
        }
    }
}
