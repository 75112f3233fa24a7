/*
 * Implements TimeProvider with the system wall clock, in milliseconds since the Unix epoch.
 */
package pro.lanvario.sdk.internal.util

class SystemTimeProvider : TimeProvider {
    override fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }
}
