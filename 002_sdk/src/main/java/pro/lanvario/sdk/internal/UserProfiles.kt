/*
 * Maps an SDK user profile to the proto User, turning each null text field into an empty string.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.Lanvario

internal fun Lanvario.UserProfile.toUser() = User(
        expert = expert,
        email = email.orEmpty(),
        name = name.orEmpty(),
        avatar = avatarUrl.orEmpty(),
        phone = phone.orEmpty()
)
