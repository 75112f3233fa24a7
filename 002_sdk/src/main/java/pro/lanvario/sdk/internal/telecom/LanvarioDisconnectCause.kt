/*
 * Defines the SDK's own reasons for a call ending. Each reason maps one-to-one to a platform
 * DisconnectCause code, which the connection service passes to Telecom when a call ends.
 */
package pro.lanvario.sdk.internal.telecom

import android.os.Build
import android.telecom.DisconnectCause
import androidx.annotation.RequiresApi

sealed class LanvarioDisconnectCause {
    object Rejected : LanvarioDisconnectCause()
    object Missed : LanvarioDisconnectCause()
    object Canceled : LanvarioDisconnectCause()
    object EndedByLocal : LanvarioDisconnectCause()
    object EndedByRemote : LanvarioDisconnectCause()
    object Error : LanvarioDisconnectCause()

    /**
     * The when is exhaustive over the sealed objects, so adding a cause without a branch will not
     * compile. It needs API 26, like the service.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun toDisconnectCause() = when(this) {
        is Rejected -> DisconnectCause(DisconnectCause.REJECTED)
        is Missed -> DisconnectCause(DisconnectCause.MISSED)
        is Canceled -> DisconnectCause(DisconnectCause.CANCELED)
        is EndedByLocal -> DisconnectCause(DisconnectCause.LOCAL)
        is EndedByRemote -> DisconnectCause(DisconnectCause.REMOTE)
        is Error -> DisconnectCause(DisconnectCause.ERROR)
    }
}
