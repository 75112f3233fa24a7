/*
 * Error raised when a referenced room string id cannot be resolved.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.internal.model.RoomStringId

internal class UnknownStringIdException(stringId: RoomStringId) :
        LanvarioException("Unknown string id referenced: $stringId")
