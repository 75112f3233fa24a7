/*
 * Accepts a value, of any type, only when it is CurrentUser.LoggedIn.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.model.CurrentUser

internal object LoggedInFilter : Predicate<Any> {
    override fun test(value: Any) = value is CurrentUser.LoggedIn
}
