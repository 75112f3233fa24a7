/*
 * Models the user state: either logged out, or logged in holding a User.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.User

internal sealed class CurrentUser {
    object LoggedOut : CurrentUser()
    data class LoggedIn(val user: User) : CurrentUser()
}
