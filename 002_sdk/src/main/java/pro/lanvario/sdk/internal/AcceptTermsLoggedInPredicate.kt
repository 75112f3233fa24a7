/*
 * Rx filter that lets through only values that are CurrentUser.LoggedIn and drops every other
 * value.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.model.CurrentUser

internal object AcceptTermsLoggedInPredicate : Predicate<Any> {
    override fun test(t: Any): Boolean {
        return t is CurrentUser.LoggedIn
    }
}
