/*
 * Models what can happen to an incoming call: a new invitation with its caller, a cancelled
 * invitation, or a failure carrying IncomingCallException.
 */
package pro.lanvario.sdk.internal.telecom

import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.User

sealed class IncomingCallEvent {
    data class NewCall(val roomInvitation: RoomInvitation, val fromUser: User) : IncomingCallEvent()

    data class CallCancelled(val roomInvitation: RoomInvitation) : IncomingCallEvent()

    data class Error(
            val error: IncomingCallException
    ) : IncomingCallEvent()
}
