package pro.lanvario.sdk.internal.telecom

/**
 * Events a TelecomController reports on connectionEvents: the user's answer or rejection of an
 * incoming call, a telecom error, or a telecom disconnect of the current call.
 */
sealed class ConnectionEvent {
    /**
     * The incoming call was answered; answeredFrom tells from where.
     */
    data class IncomingCallAnswered(val incomingCallInfo: IncomingCallInfo) : ConnectionEvent()

    /**
     * The incoming call was rejected.
     */
    data class IncomingCallRejected(val incomingCallInfo: IncomingCallInfo) : ConnectionEvent()

    /**
     * Telecom could not create or handle a connection.
     */
    data class ConnectionError(val error: Throwable) : ConnectionEvent()

    /**
     * Telecom disconnected a call that was no longer new.
     */
    object CallDisconnected : ConnectionEvent()
}
