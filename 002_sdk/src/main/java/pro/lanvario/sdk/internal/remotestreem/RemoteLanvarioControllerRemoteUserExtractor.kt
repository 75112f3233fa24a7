/*
 * Unwraps the `User` from a get-user response, so a missing user becomes an error of the stream.
 */
package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.GetUserResponse
import pro.lanvario.commons.model.proto.User

internal object RemoteLanvarioControllerRemoteUserExtractor :
    Function<GetUserResponse, User> {
    override fun apply(getUserResponse: GetUserResponse): User {
        // A null `user` throws `IllegalStateException`, which RxJava delivers as the Single's
        // error.
        return getUserResponse.user
            ?: throw IllegalStateException("GetUserResponse must not have null user")
    }

}
