package pro.lanvario.sdk.internal

/**
 * Base of the SDK's own errors; the message is what the host app's error callbacks get.
 */
open class LanvarioException(message: String) : Exception(message)
