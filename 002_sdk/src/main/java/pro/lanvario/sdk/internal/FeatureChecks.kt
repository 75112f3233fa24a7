/*
 * Runs device capability checks as Rx Singles: whether ARCore is available, and whether Sceneform
 * can run given the API level and OpenGL ES version. The Sceneform check zips two sub-checks and
 * logs an error for each failed requirement. Nothing runs until the returned Single is subscribed.
 */
package pro.lanvario.sdk.internal

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.ar.core.ArCoreApk
import com.google.ar.core.ArCoreApk.Availability
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import pro.lanvario.sdk.internal.logging.LanvarioLog
import java.util.concurrent.TimeUnit

class FeatureChecks(private val context: Context) {

    /**
     * Polls ArCore availability, resubscribing 200 ms after each result on the io scheduler, until
     * a non-transient result arrives; that final result is emitted.
     */
    fun checkArCore(): Single<Availability> =
        Observable.fromCallable { ArCoreApk.getInstance().checkAvailability(context) }
            .doOnSubscribe { Log.i(TAG, "Checking ArCore availability...") }
            .doOnNext { Log.i(TAG, "ArCore availability: ${it.name}") }
            .repeatWhen { it.delay(200, TimeUnit.MILLISECONDS, Schedulers.io()) }
            .takeUntil { !it.isTransient }
            .lastOrError()

    private fun checkSceneformApiLevel(): Single<Boolean> =
        Single.just(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            .doOnSuccess {
                if (!it) {
                    LanvarioLog.logError(
                        TAG,
                        "Sceneform requires API level 24 or later"
                    )
                }
            }

    private fun checkSceneformOpenGlVersion(): Single<Boolean> =
        Single.fromCallable { context.getSystemService(Context.ACTIVITY_SERVICE) }
            .cast(ActivityManager::class.java)
            .map {
                val openGlVersionString = it.deviceConfigurationInfo.glEsVersion
                // glEsVersion is a string such as "3.2", parsed as a double; 3.2 >= 3.0 gives
                // true, while "2.0" gives false.
                openGlVersionString.toDouble() >= MIN_OPENGL_VERSION
            }
            .doOnSuccess {
                if (!it) {
                    LanvarioLog.logError(
                        TAG,
                        "Sceneform requires OpenGL ES 3.0 or later"
                    )
                }
            }

    /**
     * Zip subscribes to both sub-checks, so each failing requirement is logged; the result is true
     * only when both pass.
     */
    fun checkSceneform(): Single<Boolean> =
        Singles.zip(checkSceneformApiLevel(), checkSceneformOpenGlVersion()) { a, b ->
            a && b
        }
            .doOnSubscribe { Log.i(TAG, "Checking Sceneform support...") }
            .doOnSuccess { Log.i(TAG, "Sceneform supported: $it") }

    companion object {
        internal val TAG = FeatureChecks::class.java.simpleName
        private const val MIN_OPENGL_VERSION = 3.0
    }
}
