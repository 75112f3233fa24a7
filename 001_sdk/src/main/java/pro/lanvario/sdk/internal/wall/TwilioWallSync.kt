package pro.lanvario.sdk.internal.wall

/**
 * Fully qualified class name, unlike the simple name LanvarioWall uses.
 */
private val TAG = TwilioWallSync::class.java.name
