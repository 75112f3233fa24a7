/*
 * Error for an unrecognised RoomStringId, with that id's string form in the message.
 */
package pro.lanvario.sdk.internal

internal class UnknownStringIdException(
    stringId: RoomStringId
) : LanvarioException("Unknown string id referenced: $stringId")
