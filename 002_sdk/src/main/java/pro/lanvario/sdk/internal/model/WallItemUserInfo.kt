package pro.lanvario.sdk.internal.model

/**
 * Who writes a wall item (current user and device) and whom it is for (the remote user and
 * device, or the local ones when onsite).
 */
internal data class WallItemUserInfo(
    val currentUserId: String,
    val currentDeviceId: String,
    val forUserId: String,
    val forDeviceId: String
)
