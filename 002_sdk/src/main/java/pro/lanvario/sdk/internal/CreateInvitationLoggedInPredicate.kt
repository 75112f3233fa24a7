/*
 * Rx filter for the invitation flow that keeps only values that are CurrentUser.LoggedIn.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.model.CurrentUser

internal object CreateInvitationLoggedInPredicate : Predicate<Any> {
    override fun test(t: Any): Boolean {
        return t is CurrentUser.LoggedIn
    }
}
