// The product's protobuf message pro.lanvario.commons.model.proto.user.UserWallItem (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto.user

import pbandk.Message
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.RoomInvitation

/**
 * Carries a user's wall entry with an id, an optional client-side creation time and a oneof body
 * whose only case is a room invitation.
 */
data class UserWallItem(
    val id: String = "",
    val clientCreatedAt: Timestamp? = null,
    val type: Type<*>? = null
) : Message {
    /**
     * Returns the invitation when the oneof is set and null when type is null.
     */
    val roomInvitation: RoomInvitation? get() = (type as? Type.RoomInvitation)?.value

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Fully qualified because inside Type the simple name would mean this wrapper class, not
         * the message.
         */
        class RoomInvitation(roomInvitation: pro.lanvario.commons.model.proto.RoomInvitation) : Type<pro.lanvario.commons.model.proto.RoomInvitation>(roomInvitation)
    }

    companion object : Message.Companion<UserWallItem>
}
