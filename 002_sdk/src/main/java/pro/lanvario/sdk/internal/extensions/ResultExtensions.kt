/*
 * Maps a login failure to a LoginInvitationResult error. The two invitation exceptions get their
 * own cases, and any other throwable is wrapped in UnexpectedError with the original kept.
 */
package pro.lanvario.sdk.internal.extensions

import pro.lanvario.sdk.Lanvario.LoginInvitationResult
import pro.lanvario.sdk.internal.InvitationConsumedException
import pro.lanvario.sdk.internal.InvitationInvalidException

internal fun Throwable.toLoginResult(): LoginInvitationResult {
    return when (this) {
        is InvitationConsumedException -> LoginInvitationResult.Error.InvitationConsumed
        is InvitationInvalidException -> LoginInvitationResult.Error.InvitationInvalid
        else -> LoginInvitationResult.Error.UnexpectedError(this)
    }
}
