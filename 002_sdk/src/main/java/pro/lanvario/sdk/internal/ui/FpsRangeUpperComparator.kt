/*
 * Orders values, cast to Int ranges, by their upper bound in ascending order.
 */
package pro.lanvario.sdk.internal.ui

import android.util.Range

class FpsRangeUpperComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Range<Int>).upper, (b as Range<Int>).upper)
}
