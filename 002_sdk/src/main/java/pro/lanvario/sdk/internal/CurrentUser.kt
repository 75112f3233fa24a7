/*
 * Session state: LoggedIn carries the user with their UserWall, while LoggedOut carries nothing.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.wall.UserWall

sealed class CurrentUser {
    data class LoggedIn(val user: User, val userWall: UserWall) : CurrentUser()
    object LoggedOut : CurrentUser()
}
