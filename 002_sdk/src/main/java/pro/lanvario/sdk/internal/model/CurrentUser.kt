/*
 * Session state: either logged out, or logged in holding the user together with a UserWall.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.wall.UserWall

internal sealed class CurrentUser {
    object LoggedOut: CurrentUser()
    data class LoggedIn(
        val user: User,
        val userWall: UserWall
    ) : CurrentUser()
}
