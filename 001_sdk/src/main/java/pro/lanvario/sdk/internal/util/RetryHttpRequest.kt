/*
 * Returns the upstream Single unchanged, adding no retry or other operators.
 */
package pro.lanvario.sdk.internal.util

import io.reactivex.Single
import io.reactivex.SingleTransformer

class RetryHttpRequest<T> : SingleTransformer<T, T> {

    override fun apply(upstream: Single<T>): Single<T> {
        return upstream
    }
}
