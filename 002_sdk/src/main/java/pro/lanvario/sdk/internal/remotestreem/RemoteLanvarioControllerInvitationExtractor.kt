/*
 * Unwraps the room invitation from a create-invitation response, so a missing invitation becomes
 * an error of the stream.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.CreateRoomInvitationResponse
import pro.lanvario.commons.model.proto.RoomInvitation

/**
 * Extractor for getting the RoomInvitation from the CreateRoomInvitationResponse
 */
internal object RemoteLanvarioControllerInvitationExtractor :
    Function<CreateRoomInvitationResponse, RoomInvitation> {
    override fun apply(createRoomInvitationResponse: CreateRoomInvitationResponse): RoomInvitation {
        // A null `roomInvitation` throws `IllegalStateException`. Inside an RxJava `map` this
        // turns into an error signal of the Single rather than a null value flowing on.
        return createRoomInvitationResponse.roomInvitation
            ?: throw IllegalStateException("CreateRoomInvitationResponse must not have null roomInvitation")
    }
}
