/*
 * Orders camera configurations from largest to smallest image height.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.core.CameraConfig

internal class HeightDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aHeight = (a as CameraConfig).imageSize.height
        val bHeight = (b as CameraConfig).imageSize.height
        // Swapped operands reverse the order: heights 1080 and 720 give a positive result, so 720
        // sorts after 1080. Elements that are not CameraConfig fail the casts.
        return bHeight.compareTo(aHeight)
    }
}
