/*
 * Declares a logger with keyed context values that can be added, updated or removed, info, warn
 * and error levels with optional throwables on the last two, and dispose.
 */
package pro.lanvario.sdk.internal.logging

internal interface CentralizedLogger {
    fun addOrUpdateContext(
        key: String,
        value: Any
    )

    fun removeContext(key: String)

    fun logInfo(
        tag: String?,
        msg: String
    )

    fun logWarn(
        tag: String?,
        msg: String,
        throwable: Throwable? = null
    )

    fun logError(
        tag: String?,
        msg: String,
        throwable: Throwable? = null
    )

    fun dispose()
}
