/*
 * Signals an incorrect session configuration, carrying the caller's message.
 */
package pro.lanvario.sdk.internal

class IncorrectSessionConfigException(message: String) : LanvarioException(message)
