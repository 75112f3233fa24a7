/*
 * Describes one log record: service, app, time, timestamp, level and message, plus optional name,
 * errors and context.
 */
package pro.lanvario.sdk.internal.logging

import androidx.annotation.Keep

@Keep
data class Logject(
    val service: String,
    val app: String,
    val time: String,
    val timestamp: String,
    val level: LogjectLevel,
    val message: String,
    val name: String? = null,
    val errors: List<ErrorObject>? = null,
    val context: Map<String, Any>? = null
)
