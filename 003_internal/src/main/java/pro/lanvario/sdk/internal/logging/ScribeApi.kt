/*
 * Retrofit endpoint that POSTs one Logject as the body and completes when the request finishes.
 */
package pro.lanvario.sdk.internal.logging

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface ScribeApi {

    @POST("/RecordLog")
    fun recordLog(@Body logject: Logject): Completable

}
