/*
 * Converts in both directions between the platform's CallAudioState route constants and four
 * sealed singleton routes. The reverse direction returns the raw route Int, not a CallAudioState.
 */
package pro.lanvario.sdk.internal.telecom

import android.os.Build
import android.telecom.CallAudioState
import androidx.annotation.RequiresApi

sealed class LanvarioCallAudioState {
    object Earpiece : LanvarioCallAudioState()
    object Speaker : LanvarioCallAudioState()
    object WiredHeadset : LanvarioCallAudioState()
    object Bluetooth : LanvarioCallAudioState()

    @RequiresApi(Build.VERSION_CODES.O)
    companion object {

        /**
         * Only the four listed route constants are mapped. Any other route value throws
         * TelecomException rather than falling back to a default route.
         */
        fun fromCallAudioState(callAudioState: CallAudioState): LanvarioCallAudioState {
            return when (callAudioState.route) {
                CallAudioState.ROUTE_BLUETOOTH -> Bluetooth
                CallAudioState.ROUTE_EARPIECE -> Earpiece
                CallAudioState.ROUTE_SPEAKER -> Speaker
                CallAudioState.ROUTE_WIRED_HEADSET -> WiredHeadset
                else -> throw TelecomException(
                    "Unsupported CallAudioState route ${callAudioState.route}"
                )
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun toCallAudioState(): Int {
        // This when is exhaustive over the sealed subclasses, so adding a new route object forces
        // a matching branch here.
        return when (this) {
            Bluetooth -> CallAudioState.ROUTE_BLUETOOTH
            Earpiece -> CallAudioState.ROUTE_EARPIECE
            Speaker -> CallAudioState.ROUTE_SPEAKER
            WiredHeadset -> CallAudioState.ROUTE_WIRED_HEADSET
        }
    }
}
