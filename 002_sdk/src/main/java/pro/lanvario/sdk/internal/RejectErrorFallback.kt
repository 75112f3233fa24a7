/*
 * Error fallback for the reject-invitation request. Whatever the Throwable is, it replaces the
 * failed Single with one that never succeeds or fails, so later steps see no terminal event.
 */
package pro.lanvario.sdk.internal

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.RejectRoomInvitationResponse

internal object RejectErrorFallback : Function<Throwable, SingleSource<out RejectRoomInvitationResponse>> {
    override fun apply(error: Throwable): Single<RejectRoomInvitationResponse> {
        // Swallows the error: the returned Single never emits.
        return Single.never()
    }
}
