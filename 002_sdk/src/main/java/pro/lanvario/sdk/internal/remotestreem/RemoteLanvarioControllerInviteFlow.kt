/*
 * Decides the invite result for one remote user from the room's participant list. An active
 * participant with that user id yields `AlreadyInRoom`. Otherwise the first cached list of
 * invitations and users goes through `RemoteLanvarioControllerInviteLookup`, and its output
 * becomes `Invited`, with HTTP 404 errors turned into `UserNotFound`.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.ListRoomParticipantsResponse
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult

internal class RemoteLanvarioControllerInviteFlow(
    val controller: RemoteLanvarioController,
    val participantRequest: ParticipantRequestInternal
) :
    Function<ListRoomParticipantsResponse, SingleSource<InviteRemoteUserResult>> {
    override fun apply(
        roomParticipantsResponse: ListRoomParticipantsResponse
    ): Single<InviteRemoteUserResult> {
        // The match needs both the user id and ACTIVE status. A participant entry for the same
        // user with any other status does not count, so that user goes down the invitation path.
        return if (roomParticipantsResponse.roomParticipants
                .any { roomParticipant: RoomParticipant ->
                    roomParticipant.userSid == this.participantRequest.remoteUserId && roomParticipant.status == RoomParticipant.Status.ACTIVE
                }
        ) {
            Single.just<InviteRemoteUserResult>(
                InviteRemoteUserResult.AlreadyInRoom(participantRequest.remoteUserId)
            )
        } else {
            // `firstOrError` takes only the first cached emission and errors if the source
            // completes empty. The error handler is attached after the mapping, so it covers the
            // lookup and the mapping.
            this.controller.cachedRoomInvitationsAndUsers.firstOrError()
                .flatMap(RemoteLanvarioControllerInviteLookup(this))
                .map<InviteRemoteUserResult>(RemoteLanvarioControllerInvitedMapper)
                .onErrorResumeNext(RemoteLanvarioControllerInviteErrorHandler(this))
        }
    }

}
