/*
 * Tracks a call to a remote user: not connected, or calling, connecting or connected, each
 * carrying that User.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.User

internal sealed class RemoteCallStatus {
    object NotConnected : RemoteCallStatus()
    data class Calling(val remoteUser: User) : RemoteCallStatus()
    data class Connecting(val remoteUser: User) : RemoteCallStatus()
    data class Connected(val remoteUser: User) : RemoteCallStatus()
}
