/*
 * Resolves the invitation for the flow's participant request from the cached list it receives.
 * Each apply reads the request and controller from the flow again. A pending invitation to the
 * same user is returned as it is; otherwise the controller creates one, and the cache is
 * republished with it appended.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

/**
 * Looks up the cached invitations: a pending invitation to the requested user is reused, otherwise
 * a new one is created and added to the cache.
 */
internal class RemoteLanvarioControllerInviteLookup(private val flow: RemoteLanvarioControllerInviteFlow) :
    Function<List<RoomInvitationAndUser>, SingleSource<RoomInvitationAndUser>> {
    override fun apply(existingInvitationsAndUsers: List<RoomInvitationAndUser>): Single<RoomInvitationAndUser> {
        val participantRequest = flow.participantRequest
        val controller = flow.controller
        // Only the first match counts. An invitation to the same user in any other status is
        // ignored, so a new one is created.
        val pendingInvitationAndUser = existingInvitationsAndUsers.firstOrNull { (roomInvitation, _) ->
            roomInvitation.toUserSid == participantRequest.remoteUserId &&
                roomInvitation.status == RoomInvitation.Status.PENDING
        }
        return if (pendingInvitationAndUser != null) {
            LanvarioLog.logWarn(
                RemoteLanvarioController.TAG,
                "There is already a pending invitation for remote user ${participantRequest.remoteUserId}."
            )
            // The reused entry goes out unchanged, and the cache is not written.
            Single.just(pendingInvitationAndUser)
        } else {
            (
                if (participantRequest.remoteUserIdIsExternalUserId) {
                    // The request's flag decides whether remoteUserId is passed as an external
                    // user id or as a user id.
                    controller.createRoomInvitationAndUserWithExternalUserId(participantRequest.remoteUserId)
                } else {
                    // The cache is written only when creation succeeds. A failed creation leaves
                    // it untouched and passes the error downstream.
                    controller.createRoomInvitationAndUser(participantRequest.remoteUserId)
                }
                ).doOnSuccess { newInvitationAndUser ->
                controller.cachedRoomInvitationsAndUsers.onNext(existingInvitationsAndUsers + newInvitationAndUser)
            }
        }
    }
}
