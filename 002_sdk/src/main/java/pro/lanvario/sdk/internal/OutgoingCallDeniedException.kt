/*
 * Signals that an outgoing call request is refused, with a fixed message.
 */
package pro.lanvario.sdk.internal

internal class OutgoingCallDeniedException: LanvarioException("Outgoing call request not allowed at this time")
