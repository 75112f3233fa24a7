/*
 * Turns a fetched invitation into entering its session, and runs as an RxJava Function inside a
 * flatMap chain. For an unconsumed invitation it logs in with the held token response as a user
 * named by the invitation's toUserName. Only once that login emits does it start the room through
 * the flow's implementation.
 */
package pro.lanvario.sdk.internal

import android.util.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.AuthTokenResponse

internal class InvitationAuthStep(
    private val flow: InvitationAuthFlow,
    private val authTokenResponse: AuthTokenResponse
) : Function<Invitation, CompletableSource> {

    override fun apply(invitation: Invitation): CompletableSource = when {
        // A consumed invitation fails before login is ever called, so the session controller is
        // left untouched.
        invitation.consumed -> Completable.error(InvitationConsumedException())
        else -> flow.impl.sessionController.login(
                authTokenResponse,
                User(toUserName = invitation.toUserName)
            ).flatMapCompletable { user ->
                Log.d(LanvarioImpl.TAG, "Starting LanvarioActivity for invitation for local user $user")
                flow.impl.startLanvario(
                    flow.activityOrFragmentParam,
                    flow.localParticipantSessionConfig.impl,
                    ParticipantRequestInternal.fromInvitation(invitation, flow.localParticipantSessionConfig),
                    invitation.referenceId,
                    invitation.roomSid
                )
            }
    }

}
