/*
 * TelecomException subtype with only a message, carried by IncomingCallEvent.Error.
 */
package pro.lanvario.sdk.internal.telecom

class IncomingCallException(
        message: String
) : TelecomException(message)
