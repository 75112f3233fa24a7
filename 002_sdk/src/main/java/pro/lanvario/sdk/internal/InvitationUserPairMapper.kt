/*
 * Pairs the user returned by login with the invitation captured at construction, for use as a map
 * step.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.commons.model.proto.User

internal class InvitationUserPairMapper(
    private val invitation: Invitation
) : Function<User, Pair<Invitation, User>> {
    override fun apply(user: User) = invitation to user
}
