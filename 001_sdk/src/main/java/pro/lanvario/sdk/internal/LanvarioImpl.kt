/*
 * Converts a Lanvario.UserProfile into a User, with null name, avatar URL, email or phone becoming
 * an empty string.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.Lanvario

internal fun Lanvario.UserProfile.toUser() = User(
    expert = expert,
    name = name.orEmpty(),
    picture = avatarUrl.orEmpty(),
    email = email.orEmpty(),
    phone = phone.orEmpty()
)
