package pro.lanvario.sdk.internal

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner

/**
 * All calls belong on the main thread. Callbacks return true once they consumed the back press.
 */
@MainThread
internal interface BackPressDispatcher {
    /**
     * Adds a callback that takes part in dispatching while the lifecycle owner is started.
     */
    fun addBackPressCallback(lifecycleOwner: LifecycleOwner, callback: () -> Boolean)

    /**
     * Dispatching is done in a reverse order of the added callbacks
     * so that the last added callback will be called first.
     *
     * @return true if one of the added callbacks handled the back press.
     */
    fun dispatchBackPressed(): Boolean
}
