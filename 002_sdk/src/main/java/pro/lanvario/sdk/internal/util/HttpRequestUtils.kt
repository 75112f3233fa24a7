/*
 * Turns a stream of request errors into a stream of retry indices, each emitted after an
 * exponential delay. Errors that are not retryable, or that come after the retry limit, are
 * rethrown and end the stream. A separate helper logs an HTTP error's code, message and body.
 */
package pro.lanvario.sdk.internal.util

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import pro.lanvario.sdk.internal.logging.LanvarioLog
import retrofit2.HttpException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

private const val DEFAULT_RETRY_COUNT: Int = 10
private const val MAX_RETRY_DELAY = 16 // seconds

// 1 + 2 + 4 + 8 + 16 * 6 = 111
const val MAX_HTTP_RETRY_TIME = 111

/**
 * Errors that are not HTTP errors are always retried. HTTP errors are retried only for status
 * codes 408, 429, 502, 503 and 504.
 */
private fun shouldRetryHttpRequest(responseError: Throwable): Boolean {
    return if(responseError is HttpException) {
        val retryCodes = setOf(408, 429, 502, 503, 504)
        retryCodes.contains(responseError.code())
    } else {
        true
    }
}

internal fun exponentialDelay(errors: Flowable<Throwable>, maxRetryCount: Int): Flowable<Int> {
    // The range holds one index more than the limit, so the error after the last allowed retry is
    // paired with maxRetryCount and rethrown.
    val retries = Flowable.range(0, maxRetryCount + 1)
    return errors
        .zipWith(retries, BiFunction<Throwable, Int, Int> { t, u ->
            // allow at most maxRetryCount retries per request
            if(shouldRetryHttpRequest(t) && u < maxRetryCount) {
                // The delay is 2^index seconds, capped at MAX_RETRY_DELAY: index 0 waits 1 s, then
                // 2, 4, 8, and 16 s from index 4 on.
                u
            } else {
                throw t
            }
        })
        .flatMap { retryCount ->
            Flowable.timer(
                min(MAX_RETRY_DELAY.toLong(), 2.0.pow(retryCount).toLong()),
                TimeUnit.SECONDS,
                Schedulers.computation()
            ).map { retryCount }
        }
}

fun logHttpErrorResponse(e: HttpException, tag: String?) {
    LanvarioLog.logError(
        tag,
        "Response from server was: ${e.code()} ${e.message()}\n" +
                "Body: ${e.response()?.errorBody()?.string()}"
    )
}
