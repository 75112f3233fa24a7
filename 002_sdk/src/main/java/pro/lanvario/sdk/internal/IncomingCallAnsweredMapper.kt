/*
 * Unwraps the IncomingCallInfo from an answered-call connection event, so later Rx steps work with
 * the call info instead of the event.
 */
package pro.lanvario.sdk.internal

import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.telecom.ConnectionEvent
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo

internal object IncomingCallAnsweredMapper : Function<ConnectionEvent.IncomingCallAnswered, IncomingCallInfo> {
    override fun apply(connectionEvent: ConnectionEvent.IncomingCallAnswered): IncomingCallInfo {
        return connectionEvent.incomingCallInfo
    }
}
