package pro.lanvario.sdk.internal.wall

/**
 * The fully qualified class name, shared as the log tag across this package.
 */
val TAG: String = TwilioWallSync::class.java.name
