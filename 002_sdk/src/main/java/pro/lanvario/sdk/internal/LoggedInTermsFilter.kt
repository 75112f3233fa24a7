/*
 * Applies the same test as LoggedInFilter, accepting only values that are CurrentUser.LoggedIn.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.model.CurrentUser

internal object LoggedInTermsFilter : Predicate<Any> {
    override fun test(value: Any) = value is CurrentUser.LoggedIn
}
