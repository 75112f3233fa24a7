/*
 * Wraps a Sync ErrorInfo as an Exception, using its text as the message.
 */
package pro.lanvario.sdk.internal.wall

import com.twilio.sync.ErrorInfo

open class TwilioSyncException(info: ErrorInfo) :
    Exception(info.toString())
