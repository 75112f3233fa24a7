/*
 * Base exception for telecom failures; it takes only a message.
 */
package pro.lanvario.sdk.internal.telecom

import pro.lanvario.sdk.internal.LanvarioException

open class TelecomException(message: String) : LanvarioException(message)
