/*
 * Signals that no current invitation exists, with fixed user-facing guidance text.
 */
package pro.lanvario.sdk.internal

internal class NoCurrentInvitationException: LanvarioException("No current invitation was found. Please use a valid invitation code and try again.")
