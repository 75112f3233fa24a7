/*
 * Contract for platform calling. An outgoing call reports its result through a Single, and
 * incoming calls are registered with caller and room identifiers, then answered or rejected.
 * Status and audio are pushed in, while connection events and audio state are observed as streams.
 */
package pro.lanvario.sdk.internal.telecom

import io.reactivex.Observable
import io.reactivex.Single

interface TelecomController {

    /**
     * Use Telecom to place a new outgoing call.
     * @param remoteUserId id of the user to call
     */
    fun placeCall(remoteUserId: String): Single<OutgoingCallResult>

    fun addNewIncomingCall(fromUserSid: String, fromUserName: String, fromUserAvatarUrl: String,
                           roomSid: String, roomInvitationSid: String)

    fun answerIncomingCall(incomingCallInfo: IncomingCallInfo)

    fun rejectIncomingCall(incomingCallInfo: IncomingCallInfo)

    fun setActive()

    fun setDisconnected(lanvarioDisconnectCause: LanvarioDisconnectCause)

    val connectionEvents: Observable<ConnectionEvent>

    fun setCallAudioState(lanvarioCallAudioState: LanvarioCallAudioState)

    val callAudioState: Observable<LanvarioCallAudioState>
}
