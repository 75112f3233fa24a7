package pro.lanvario.sdk.internal.ui

import android.util.Size
import java.lang.Long.signum

/**
 * Orders sizes by pixel area, smallest first. The product is taken as a Long so large sizes do
 * not overflow.
 */
internal class CompareSizesByArea : Comparator<Size> {
    override fun compare(lhs: Size, rhs: Size): Int =
        signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
}
