/*
 * Declares one method for reading the current time in milliseconds, implemented by
 * SystemTimeProvider.
 */
package pro.lanvario.sdk.internal.util

interface TimeProvider {
    fun getCurrentTimeMillis(): Long
}
