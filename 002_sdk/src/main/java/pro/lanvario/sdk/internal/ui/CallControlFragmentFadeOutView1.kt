/*
 * Hides the given view by setting it GONE when the animation ends, so it no longer takes layout
 * space.
 */
package pro.lanvario.sdk.internal.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class CallControlFragmentFadeOutView1(private val view: View) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
