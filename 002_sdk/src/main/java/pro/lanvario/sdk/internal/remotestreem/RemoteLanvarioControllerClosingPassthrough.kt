package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Predicate

/**
 * Passes through whether the remote lanvario is closing
 */
internal object RemoteLanvarioControllerClosingPassthrough :
    Predicate<Boolean> {
    /**
     * Identity test: used as a filter, it keeps only true values.
     */
    override fun test(remoteLanvarioIsClosing: Boolean): Boolean {
        return remoteLanvarioIsClosing
    }
}
