/*
 * Maps a participant list to its size, so an empty list gives 0.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RoomParticipant

/**
 * Counter for participants in the room
 */
internal object RemoteLanvarioControllerParticipantCounter :
    Function<List<RoomParticipant>, Int> {
    override fun apply(participants: List<RoomParticipant>): Int {
        return participants.size
    }
}
