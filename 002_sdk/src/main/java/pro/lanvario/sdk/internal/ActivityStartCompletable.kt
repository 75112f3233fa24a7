/*
 * Turns the current user into a Completable that starts a session: a user who is not logged in
 * fails at once, while a logged-in user has the current invitation checked and started by
 * InvitationStartCompletable, which reads this object's fields.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.internal.model.CurrentUser

internal class ActivityStartCompletable(
    val lanvarioImpl: LanvarioImpl,
    val invitationCode: String,
    val activityOrFragmentParam: LanvarioImpl.ActivityOrFragmentParam,
    val localParticipantSessionConfig: Lanvario.SessionConfig
) : Function<CurrentUser, CompletableSource> {
    override fun apply(user: CurrentUser) = when (user) {
        // Covers every CurrentUser except LoggedIn, so the else branch sees only logged-in users.
        !is CurrentUser.LoggedIn -> {
            Completable.error(NotLoggedInException("You must login with an invitation code first."))
        }
        else -> {
            lanvarioImpl.sessionController
                .currentInvitation
                .flatMapCompletable(InvitationStartCompletable(this, user))
        }
    }
}
