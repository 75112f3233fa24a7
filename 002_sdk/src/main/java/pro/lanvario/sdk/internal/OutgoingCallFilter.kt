package pro.lanvario.sdk.internal

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.telecom.OutgoingCallResult

internal class OutgoingCallFilter(
    private val startLanvarioCompletable: Completable
) : Function<OutgoingCallResult, CompletableSource> {
    /**
     * Only a created outgoing call goes on to start Lanvario. Any other result fails with
     * OutgoingCallDeniedException.
     */
    override fun apply(outgoingCallResult: OutgoingCallResult) = when (outgoingCallResult) {
        is OutgoingCallResult.OutgoingCallCreated -> startLanvarioCompletable
        else -> Completable.error(OutgoingCallDeniedException())
    }
}
