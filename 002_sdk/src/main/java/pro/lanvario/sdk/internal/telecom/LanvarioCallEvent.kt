package pro.lanvario.sdk.internal.telecom

/**
 * Call changes reported to listeners; CallEnded carries the disconnect cause and
 * CallAudioStateChanged the new route.
 */
sealed class LanvarioCallEvent {
    /**
     * Call transitioned to the [ACTIVE][Call.STATE_ACTIVE] state
     */
    object CallActive : LanvarioCallEvent()

    /**
     * Call transitioned to the [DISCONNECTED][Call.STATE_DISCONNECTED] state
     */
    data class CallEnded(val lanvarioDisconnectCause: LanvarioDisconnectCause) : LanvarioCallEvent()

    /**
     * Call's CallAudioRoute has changed
     */
    data class CallAudioStateChanged(
        val callAudioState: LanvarioCallAudioState
    ) : LanvarioCallEvent()
}
