/*
 * Rx filter that keeps only values that are CurrentUser.LoggedIn and drops any other value.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.model.CurrentUser

internal object CurrentUserLoggedInPredicate : Predicate<Any> {
    override fun test(t: Any): Boolean {
        return t is CurrentUser.LoggedIn
    }
}
