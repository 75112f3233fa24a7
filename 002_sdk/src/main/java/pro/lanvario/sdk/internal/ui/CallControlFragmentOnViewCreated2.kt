/*
 * Sends each touch event to the fragment's gestureDetector; its return value tells Android whether
 * the touch was consumed.
 */
package pro.lanvario.sdk.internal.ui

import android.view.MotionEvent
import android.view.View

internal class CallControlFragmentOnViewCreated2(private val fragment: CallControlFragment) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return fragment.gestureDetector.onTouchEvent(event)
    }
}
