/*
 * Creates a room invitation from the current user's device to the remote user held in
 * `remoteUserSid`, for the room of the given controller. It first fetches the remote user and
 * unwraps it, then has `RemoteLanvarioControllerInvitationRequester` post the invitation. It emits
 * the invitation paired with that remote user, logging success and failure on the way.
 */
package pro.lanvario.sdk.internal.remotestreem

import android.util.Log
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.User
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser
import pro.lanvario.sdk.internal.util.RetryHttpRequest

/**
 * Class for creating a room invitation
 */
internal class RemoteLanvarioControllerInvitationCreator(
    val controller: RemoteLanvarioController,
    val remoteUserSid: String
) : Function<Pair<User, Device>, SingleSource<RoomInvitationAndUser>> {
    /**
     * The debug log runs when this method builds the chain, not when the returned Single is
     * subscribed.
     */
    override fun apply(currentUserAndDevice: Pair<User, Device>): Single<RoomInvitationAndUser> {
        val (currentUser, device) = currentUserAndDevice
        Log.d(
            RemoteLanvarioController.TAG,
            "Creating room invitation -- roomSid: ${controller.roomSid}, fromDeviceSid: ${device.sid} fromUserSid: ${currentUser.sid} toUserSid: $remoteUserSid"
        )
        // `RetryHttpRequest` is composed last, so it wraps the whole chain, the user lookup and
        // the invitation request alike. If the remote user lookup fails, no invitation request is
        // made.
        return this.controller.lanvarioApi.getUser(this.remoteUserSid)
            .map(RemoteLanvarioControllerRemoteUserExtractor)
            .flatMap(
                RemoteLanvarioControllerInvitationRequester(
                    this,
                    device,
                    currentUser
                )
            )
            .doOnSuccess(RemoteLanvarioControllerInvitationLogger)
            .doOnError(RemoteLanvarioControllerInvitationErrorLogger(this))
            .compose(RetryHttpRequest())
    }
}
