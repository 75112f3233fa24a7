/*
 * Raised when an invitation differs from the logged-in user's active one.
 */
package pro.lanvario.sdk.internal

class InvitationMismatchException : LanvarioException(
    "The invitation does not match the logged-in user's active invitation."
)
