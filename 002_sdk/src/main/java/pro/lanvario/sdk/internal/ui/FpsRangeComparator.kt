package pro.lanvario.sdk.internal.ui

import android.util.Range

/**
 * Comparator for sorting Ranges by upper bound of range, highest first. Ranges with the same upper bound are sorted by
 * lower bound, highest first.
 */
private object FpsRangeComparator : Comparator<Range<Int>> {
    override fun compare(lhs: Range<Int>, rhs: Range<Int>): Int =
        when {
            // Example: [15,30], [30,30], [24,24] sort to [30,30], [15,30], [24,24]. Equal bounds
            // compare as 0.
            rhs.upper > lhs.upper -> 1
            (rhs.upper == lhs.upper) && (rhs.lower > lhs.lower) -> 1
            (rhs.upper == lhs.upper) && (rhs.lower == lhs.lower) -> 0
            else -> -1
        }
}
