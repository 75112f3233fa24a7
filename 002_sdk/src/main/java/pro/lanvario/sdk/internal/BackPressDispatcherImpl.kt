/*
 * Keeps the back-press callbacks of currently started lifecycle owners and offers a back press to
 * them, newest first. A lifecycle observer adds each callback on ON_START and removes it on
 * ON_STOP.
 */
package pro.lanvario.sdk.internal

import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

@MainThread
internal class BackPressDispatcherImpl : BackPressDispatcher {
    private val backPressCallbacks = mutableListOf<() -> Boolean>()

    override fun addBackPressCallback(
        lifecycleOwner: LifecycleOwner,
        callback: () -> Boolean
    ) {
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                backPressCallbacks += callback
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                backPressCallbacks -= callback
            }
        })
    }

    /**
     * The reversed view puts the newest callback first, and any stops at the first callback that
     * returns true.
     */
    override fun dispatchBackPressed(): Boolean =
        backPressCallbacks.asReversed().any { it() }
}
