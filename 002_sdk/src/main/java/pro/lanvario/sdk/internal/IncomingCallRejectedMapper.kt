/*
 * Unwraps the IncomingCallInfo from a rejected-call connection event, so later Rx steps work with
 * the call info instead of the event.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.telecom.ConnectionEvent
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo

internal object IncomingCallRejectedMapper : Function<ConnectionEvent.IncomingCallRejected, IncomingCallInfo> {
    override fun apply(connectionEvent: ConnectionEvent.IncomingCallRejected): IncomingCallInfo {
        return connectionEvent.incomingCallInfo
    }
}
