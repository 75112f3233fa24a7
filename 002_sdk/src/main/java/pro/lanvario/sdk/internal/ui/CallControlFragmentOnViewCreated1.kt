/*
 * Logs an edge swipe, then calls onEdgeSwiped on the fragment's activity, skipping it when null or
 * not an EdgeSwipeListener.
 */
package pro.lanvario.sdk.internal.ui

import android.util.Log

import pro.lanvario.sdk.EdgeSwipeListener

internal class CallControlFragmentOnViewCreated1(private val fragment: CallControlFragment) : () -> Unit {

    override fun invoke() {
        Log.d(CallControlFragment.TAG, "Edge swipe detected!")
        (fragment.activity as? EdgeSwipeListener)?.onEdgeSwiped()
    }
}
