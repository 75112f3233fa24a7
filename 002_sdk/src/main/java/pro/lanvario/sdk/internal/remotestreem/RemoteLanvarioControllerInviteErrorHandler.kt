/*
 * Recovers the invite flow's errors. An HTTP 404 becomes a `UserNotFound` result for the requested
 * remote user id, and every other error is passed on unchanged.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import pro.lanvario.sdk.internal.model.InviteRemoteUserResult
import retrofit2.HttpException

internal class RemoteLanvarioControllerInviteErrorHandler(private val flow: RemoteLanvarioControllerInviteFlow) :
    Function<Throwable, SingleSource<InviteRemoteUserResult>> {
    override fun apply(throwable: Throwable): SingleSource<InviteRemoteUserResult> {
        // Only status 404 is recovered. For example, a 500 or any non-HTTP exception is re-emitted
        // through `Single.error`.
        return if (throwable is HttpException && throwable.code() == 404) {
            Single.just<InviteRemoteUserResult>(
                InviteRemoteUserResult.UserNotFound(flow.participantRequest.remoteUserId)
            )
        } else {
            Single.error<InviteRemoteUserResult>(throwable)
        }
    }

}
