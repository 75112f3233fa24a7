/*
 * Two singleton outcomes of creating an outgoing call: created or failed.
 */
package pro.lanvario.sdk.internal.telecom

sealed class OutgoingCallResult {

    object OutgoingCallCreated : OutgoingCallResult()

    object OutgoingCallFailed : OutgoingCallResult()
}
