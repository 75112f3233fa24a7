/*
 * Models the states of a remote call as a sealed hierarchy, so a when over it can be exhaustive.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo

internal sealed class RemoteCallStatus {
    object NotConnected : RemoteCallStatus()
    /**
     * Only incoming calls carry IncomingCallInfo; NotConnected alone has no User.
     */
    data class IncomingCall(
        val remoteUser: User,
        val incomingCallInfo: IncomingCallInfo,
    ) : RemoteCallStatus()

    data class Calling(val remoteUser: User) : RemoteCallStatus()
    data class Connecting(val remoteUser: User) : RemoteCallStatus()
    data class Connected(val remoteUser: User) : RemoteCallStatus()
    data class Disconnecting(val remoteUser: User) : RemoteCallStatus()
}
