/*
 * Callback interface with one no-argument method that signals an edge swipe.
 */
package pro.lanvario.sdk

public interface EdgeSwipeListener {
    public fun onEdgeSwiped()
}
