/*
 * Generic helpers for collections and nullable values. They split elements into two lists with an
 * index-aware test, check that every boolean is true, pop matching items off the end of a deque,
 * and supply a fallback or a side effect when a value is null.
 */
package pro.lanvario.sdk.internal.extensions

import java.util.Deque

/**
 * Both lists keep the original element order, so each element's position in the source still
 * decides which list it joins.
 */
fun <T> Iterable<T>.partitionIndexed(predicate: (index: Int, T) -> Boolean): Pair<List<T>, List<T>> {
    val first = ArrayList<T>()
    val second = ArrayList<T>()
    for ((index, elem) in this.withIndex()) {
        if (predicate(index, elem)) {
            first.add(elem)
        } else {
            second.add(elem)
        }
    }
    return Pair(first, second)
}

fun <T> Array<out T>.partitionIndexed(predicate: (index: Int, T) -> Boolean): Pair<List<T>, List<T>> {
    return asList().partitionIndexed(predicate)
}

fun BooleanArray.allTrue(): Boolean =
    all { it }

fun Iterable<Boolean>.allTrue(): Boolean =
    all { it }

// Removes items from the end until one matches the condition; returns it, or null once the deque is empty.
fun <T> Deque<T>.pollLastUntil(condition: (T) -> Boolean): T? {
    var lastItem: T?
    do {
        // Every polled item that fails the condition is dropped for good, and the matching item is
        // removed as well.
        lastItem = pollLast()
    } while (lastItem != null && !condition(lastItem))
    return lastItem
}

inline infix fun <T> T?.ifNull(block: () -> T): T = this ?: block()

inline infix fun <T> T?.ifNullAlso(block: () -> Unit): T? = also { if (it == null) block() }
