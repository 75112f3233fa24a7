/*
 * Builds the Koin singletons for network access: three Retrofit services, each over its own
 * OkHttpClient, plus the token pieces that only the LanvarioApi client uses. LanvarioApi requests
 * pass the Accept header interceptor, then AccessTokenInterceptor, and AccessTokenAuthenticator is
 * consulted when a reply asks for authentication. The AuthApi and ScribeApi clients have no token
 * handling. The interceptor and authenticator share one AuthPersister singleton, and every service
 * runs its calls on Schedulers.io().
 */
package pro.lanvario.sdk.internal.api

import android.content.Context
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import pro.lanvario.sdk.internal.auth.AccessTokenAuthenticator
import pro.lanvario.sdk.internal.auth.AccessTokenInterceptor
import pro.lanvario.sdk.internal.auth.AndroidAuthPersister
import pro.lanvario.sdk.internal.auth.AuthPersister
import pro.lanvario.sdk.internal.logging.ScribeApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val apiModule: Module = module {
    single<LanvarioApi> {
        // Interceptors run in the order they are added, so the Accept header is already set when
        // AccessTokenInterceptor sees the request. The authenticator only runs after a 401 reply.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(object : Interceptor {
                // Asks for protobuf replies on every LanvarioApi call so the body matches what
                // PbandkConverterFactory decodes.
                override fun intercept(chain: Interceptor.Chain): Response {
                    return chain.proceed(chain.request().newBuilder()
                        .addHeader("Accept", "application/protobuf")
                        .build())
                }
            })
            .addInterceptor(get<AccessTokenInterceptor>())
            .authenticator(get<AccessTokenAuthenticator>())
            .followSslRedirects(false)
            .callTimeout(HTTP_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

        // LanvarioApi and AuthApi both read the string bound under "baseUrl", so they target the
        // same host.
        Retrofit.Builder()
            .baseUrl(get<String>(named("baseUrl")))
            .client(okHttpClient)
            .addConverterFactory(PbandkConverterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(LanvarioApi::class.java)
    }

    // This client has no token interceptor or authenticator, so its calls go out without the
    // stored token.
    single<AuthApi> {
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .followSslRedirects(false)
            .callTimeout(HTTP_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(get<String>(named("baseUrl")))
            .client(okHttpClient)
            .addConverterFactory(PbandkConverterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(AuthApi::class.java)
    }

    // Uses Gson instead of the protobuf converter, and takes its base URL from a separate
    // qualifier.
    single<ScribeApi> {
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .followSslRedirects(false)
            .callTimeout(HTTP_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(get<String>(named(SCRIBE_BASE_URL_QUALIFIER)))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(ScribeApi::class.java)
    }

    single {
        val authPersister: AuthPersister = get()
        AccessTokenInterceptor(authPersister)
    }

    // Declared once, so AccessTokenInterceptor and AccessTokenAuthenticator get the same persister
    // instance.
    single<AuthPersister> {
        AndroidAuthPersister(get<Context>())
    }

    single {
        AccessTokenAuthenticator(
            authPersister = get(),
            api = get(),
            appId = get<String>(named("appId"))
        )
    }
}
/**
 * 5 * 1000 = 5000 ms. It is passed to callTimeout, which bounds the whole call up to the finished
 * body, not a single connect or read.
 */
const val HTTP_CALL_TIMEOUT_MS: Long = 5 * 1000

/**
 * The Koin qualifier under which the scribe base URL string must be bound.
 */
const val SCRIBE_BASE_URL_QUALIFIER = "scribeBaseUrl"

// No-op: no mock interceptor is installed.
private fun OkHttpClient.Builder.addMockInterceptor(scope: Scope) {
}
