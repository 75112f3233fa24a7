package pro.lanvario.sdk.internal

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

import com.google.ar.core.ArCoreApk

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles

import java.util.concurrent.TimeUnit

/**
 * Performs feature checks to ensure we can use Sceneform.
 */
internal class FeatureChecks(private val context: Context) {
    companion object {
        private val TAG: String = FeatureChecks::class.java.simpleName

        // Min OpenGL version to use of Sceneform AR
        private const val MIN_OPENGL_VERSION = 3.0
    }

    /**
     * Use the Sceneform API check to verify the ARCore client is installed.
     */
    fun checkArCore(): Single<Boolean> {
        // fromCallable emits one state and completes. repeatWhen below re-runs it 200 ms later
        // until takeUntil sees a non-transient state, so it keeps polling while the state stays
        // transient.
        return Observable.fromCallable { ArCoreApk.getInstance().checkAvailability(context) }
            .doOnSubscribe {
                Log.i(TAG, "Looking up AR Core.")
            }
            .doOnNext {
                // Log based on the compatibility of AR Core.
                val message = when {
                    // Transient is tested first, so a transient state always logs as installing.
                    it.isTransient -> "AR Core is currently installing."
                    it.isUnsupported -> "AR Core is not supported on this device."
                    it.isSupported -> "AR Core is supported on this device."
                    else -> ""
                }
                // A state matching none of the three logs an empty message.
                Log.i(TAG, message)
            }
            // Continue checking at an interval.
            .repeatWhen { completed -> completed.delay(200, TimeUnit.MILLISECONDS) }
            // Continue checking until an end state is reached. Transient implies that it could become an end state.
            .takeUntil { !it.isTransient }
            // Take the last availability state, or an error if none was emitted.
            .lastOrError()
            // Map the final availability state to whether AR Core is supported.
            .map { it.isSupported }
    }

    /**
     * Checks if the device meets the minimum Android Api level to use ARC, otherwise logs an error and returns false.
     * @return A 'Single' which checks that the device Api level is high enough for ARC.
     */
    private fun checkSceneformApiLevel(): Single<Boolean> {
        // Available on API 24 and later.
        return Single.just(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            .doOnSuccess {
                // Logs only on failure; the value passes through unchanged.
                if (!it) {
                    Log.e(TAG, "Sceneform requires API level 24 or later")
                }
            }
    }

    /**
     * Checks if the device meets the minimum OpenGl version to use ARC, otherwise logs an error and returns false.
     * @return A 'Single' which checks that the device OpenGL version is high enough for ARC.
     */
    private fun checkSceneformOpenGlVersion(): Single<Boolean> {
        // "Sceneform requires OpenGL ES 3.0 later"
        return Single.fromCallable { context.getSystemService(Context.ACTIVITY_SERVICE) }
            .cast(ActivityManager::class.java)
            .map { it.deviceConfigurationInfo.glEsVersion.toDouble() >= MIN_OPENGL_VERSION }
            .doOnSuccess {
                if (!it) {
                    Log.e(TAG, "Sceneform requires OpenGL ES 3.0 or later")
                }
            }
    }

    /**
     * Checks if the device meets the minimum api level and OpenGL version to use Sceneform, and logs the result.
     * @return A 'Single' emitting whether both checks passed.
     */
    fun checkSceneform(): Single<Boolean> {
        val apiLevelCheck = checkSceneformApiLevel()
        // glEsVersion is a string such as "3.2", parsed to 3.2 and compared with 3.0. A string
        // that is not a number makes this Single fail instead of emitting false.
        val versionCheck = checkSceneformOpenGlVersion()
        // True only when both checks pass. An error from either check fails the zipped Single.
        return Singles.zip(
            apiLevelCheck,
            versionCheck
        ) { apiResult, versionResult ->
            apiResult && versionResult
        }
            .doOnSubscribe { Log.d(TAG, "Checking AR Core compatibility") }
            .doOnSuccess { Log.d(TAG, "Sceneform supported: $it") }
    }
}
