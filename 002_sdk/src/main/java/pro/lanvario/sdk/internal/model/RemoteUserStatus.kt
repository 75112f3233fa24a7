/*
 * Enumerates the status values stored in RemoteUser.remoteUserStatus.
 */
package pro.lanvario.sdk.internal.model

enum class RemoteUserStatus {
    CALLING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    REJECTED,
    CANCELED,
    TIMED_OUT,
    INVALID,
}
