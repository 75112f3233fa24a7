/*
 * Raised when an invitation code has already been used; carries a fixed message.
 */
package pro.lanvario.sdk.internal

class InvitationConsumedException : LanvarioException(
    "The invitation has already been used. Please use a valid invitation code and try again."
)
