/*
 * Signals a not-logged-in condition, carrying a caller-supplied message.
 */
package pro.lanvario.sdk.internal

internal class NotLoggedInException(message: String): LanvarioException(message)
