/*
 * Writes each message to Logcat at once and pushes a timestamped Logject into a relay, with a copy
 * of the shared context map. A subscription made during construction uploads each Logject through
 * ScribeApi. Upload failures are written to Logcat and dropped, so one failed request does not end
 * the stream. After dispose, messages are still written to Logcat but nothing uploads them again,
 * because no new subscription is ever made.
 */
package pro.lanvario.sdk.internal.logging

import android.app.Application
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import pro.lanvario.sdk.internal.util.TimeProvider
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal class ScribeLogger(
    private val scribeApi: ScribeApi,
    private val timeProvider: TimeProvider,
    private val application: Application
) : CentralizedLogger {
    companion object {
        const val SERVICE = "android-sdk"
        internal val TAG = ScribeLogger::class.simpleName

        @VisibleForTesting
        val logLevelInfo = LogjectLevel("INFO", "\uD83D\uDD35", "lightblue")
        @VisibleForTesting
        val logLevelWarning = LogjectLevel("WARN", "\u26A0", "orange")
        @VisibleForTesting
        val logLevelError = LogjectLevel("ERROR", "\u203C", "red")
    }

    private var disposable: Disposable? = null
    private val logMessages = PublishRelay.create<Logject>()
    /**
     * Thread-safe, so context can change from any thread while sendMessage copies it. Values are
     * non-null by type.
     */
    private val context = ConcurrentHashMap<String, Any>()
    private val appName = application.applicationInfo.loadLabel(application.packageManager).toString()

    override fun dispose() {
        disposable?.dispose()
    }

    /**
     * Runs after logMessages is initialised, because property initialisers and init blocks execute
     * in source order. Moving this block above that property would subscribe to a null relay.
     */
    init {
        Log.d(TAG, "Subscribing to logMessages")
        disposable = logMessages
            .observeOn(Schedulers.single())
            .flatMapCompletable { msg ->
                // Failed uploads are logged and swallowed so the stream keeps running
                scribeApi.recordLog(msg)
                    .doOnError { Log.e(TAG, "Error recording log message: $msg", it) }
                    .onErrorComplete()
            }.subscribe(
                { Log.d(TAG, "Log subscription completed") },
                { error -> Log.d(TAG, "Error in log subscription", error) }
            )
    }

    override fun addOrUpdateContext(key: String, value: Any) {
        context[key] = value
    }

    override fun removeContext(key: String) {
        context.remove(key)
    }

    override fun logInfo(tag: String?, msg: String) {
        Log.d(tag, msg)
        sendMessage(tag, msg, logLevelInfo)
    }

    override fun logWarn(tag: String?, msg: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.w(tag, msg, throwable)
        } else {
            Log.w(tag, msg)
        }
        sendMessage(tag, msg, logLevelWarning, throwable)
    }

    override fun logError(tag: String?, msg: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.e(tag, msg, throwable)
        } else {
            Log.e(tag, msg)
        }
        sendMessage(tag, msg, logLevelError, throwable)
    }

    /**
     * One Date feeds both time strings, so the local HH:mm:ss and the UTC stamp refer to the same
     * instant. The HashMap copy freezes the context as it is now, so later add or remove calls do
     * not change messages already queued.
     */
    private fun sendMessage(tag: String?, msg: String, logLevel: LogjectLevel, throwable: Throwable? = null) {
        val now = Date(timeProvider.getCurrentTimeMillis())
        logMessages.accept(
            Logject(
                SERVICE,
                appName,
                now.toLocalTime24HourString(),
                now.toUtcIso8601String(),
                logLevel,
                msg,
                tag,
                throwable?.toErrorList(),
                HashMap(context)
            )
        )
    }
}
