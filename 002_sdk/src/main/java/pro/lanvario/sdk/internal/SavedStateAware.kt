package pro.lanvario.sdk.internal

import android.os.Bundle

internal interface SavedStateAware {
    /**
     * Returned Bundle holds this instance's state, which Factory can rebuild from later.
     */
    fun saveState(): Bundle

    interface Factory<T>{
        /**
         * Compose an instance of [T] given any relevant [args] and/or [savedState].
         * both parameters are nullable, as it's up to the use case to figure out if and how they should be used.
         */
        fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): T
    }
}
