/*
 * Maps an ARCore availability value to true only when ARCore reports that value as supported.
 */
package pro.lanvario.sdk.internal

import com.google.ar.core.ArCoreApk
import io.reactivex.functions.Function

internal object ArAvailabilityMapper : Function<ArCoreApk.Availability, Boolean> {
    override fun apply(availability: ArCoreApk.Availability): Boolean = availability.isSupported
}
