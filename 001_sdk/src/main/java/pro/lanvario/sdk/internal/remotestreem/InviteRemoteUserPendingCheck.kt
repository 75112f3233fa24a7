/*
 * Decides, inside an Rx chain, whether a remote user needs a new room invitation. Given a snapshot
 * of the controller's cached invitation list, it returns an existing pending invitation for the
 * requested user if there is one. Otherwise it asks the controller to create an invitation and
 * publishes the snapshot plus the new pair back to the cache.
 */
package pro.lanvario.sdk.internal.remotestreem

import android.util.Log
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.remotestreem.RemoteLanvarioController.RoomInvitationAndUser

internal class InviteRemoteUserPendingCheck(
    private val participantRequest: ParticipantRequestInternal,
    private val controller: RemoteLanvarioController
) : Function<List<RoomInvitationAndUser>, SingleSource<RoomInvitationAndUser>> {
    override fun apply(existingInvitationsAndUsers: List<RoomInvitationAndUser>): Single<RoomInvitationAndUser> {
        // Only a PENDING invitation to the same user sid counts, so an accepted, rejected or
        // timed-out one for that user leads to a new invitation.
        val user = existingInvitationsAndUsers.firstOrNull { (roomInvitation, _) ->
            (roomInvitation.toUserSid == participantRequest.remoteUserId) &&
                (roomInvitation.status == RoomInvitation.Status.PENDING)
        }
        return if (user != null) {
            Log.w(
                RemoteLanvarioController.TAG,
                "There is already a pending invitation for remote user ${participantRequest.remoteUserId}."
            )
            Single.just(
                user
            )
        } else {
            (
                if (participantRequest.remoteUserIdIsExternalUserId) {
                    // The new pair reaches the cache only in doOnSuccess, so a failed request
                    // leaves the cache unchanged.
                    controller.createRoomInvitationAndUserWithExternalUserId(
                        participantRequest.remoteUserId
                    )
                } else {
                    controller.createRoomInvitationAndUser(participantRequest.remoteUserId)
                }
                ).doOnSuccess { newInvitationAndUser ->
                controller.cachedRoomInvitationsAndUsers.onNext(
                    (existingInvitationsAndUsers + newInvitationAndUser)
                )
            }
        }
    }
}
