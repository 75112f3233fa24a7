package pro.lanvario.sdk.internal.util

import io.reactivex.Single
import io.reactivex.SingleTransformer

/**
 * Transformer that applies retries with exponential delay for HTTP requests
 */
class RetryHttpRequest<T: Any>(private val retryCount: Int = 10) : SingleTransformer<T, T> {
    /**
     * On each error, exponentialDelay with retryCount decides whether to resubscribe and when.
     */
    override fun apply(upstream: Single<T>): Single<T> =
        upstream.retryWhen { errors ->
            exponentialDelay(errors, retryCount)
        }
}
