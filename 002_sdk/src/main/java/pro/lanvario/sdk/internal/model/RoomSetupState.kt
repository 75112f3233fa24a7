/*
 * Closed set of room setup states; only IncomingCall carries data, the call info, while the others
 * are singletons.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.sdk.internal.telecom.IncomingCallInfo

internal sealed class RoomSetupState {

    object NotSetup : RoomSetupState()
    data class IncomingCall(val incomingCallInfo: IncomingCallInfo) : RoomSetupState()
    object Setup : RoomSetupState()
    object Error : RoomSetupState()
}
