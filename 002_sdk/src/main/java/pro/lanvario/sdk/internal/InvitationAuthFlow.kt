package pro.lanvario.sdk.internal

import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.Lanvario
import pro.lanvario.model.proto.AuthTokenResponse

/**
 * Applied to the token that the invitation code was exchanged for: logs the invitation's user in
 * (a consumed invitation fails first) and starts the session the invitation names.
 */
internal class InvitationAuthFlow(
    val impl: LanvarioImpl,
    val activityOrFragmentParam: LanvarioImpl.ActivityOrFragmentParam,
    val localParticipantSessionConfig: Lanvario.SessionConfig
) : Function<AuthTokenResponse, CompletableSource> {

    override fun apply(authTokenResponse: AuthTokenResponse): CompletableSource =
        AuthTokenLoginMapper(impl).apply(authTokenResponse)
            .flatMapCompletable { (invitation, _) ->
                impl.requestStartLanvario(
                    activityOrFragmentParam,
                    localParticipantSessionConfig.impl,
                    ParticipantRequestInternal.fromInvitation(invitation),
                    invitation.referenceId,
                    invitation.roomSid
                )
            }
}
