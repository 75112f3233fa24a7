/*
 * Raised when an invitation code is not valid; carries a fixed message.
 */
package pro.lanvario.sdk.internal

class InvitationInvalidException : LanvarioException(
    "That is not a valid invitation code. Please use a valid invitation code and try again."
)
