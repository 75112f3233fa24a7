package pro.lanvario.sdk.internal.di

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.KoinComponent

/**
 * The SDK's own Koin application, kept apart from any Koin the host app runs. LanvarioImpl (and
 * UploadManagerService when the OS starts it alone) creates and registers it.
 */
@Volatile
private var lanvarioKoinApp: KoinApplication? = null

/**
 * A [KoinComponent] that resolves from the SDK's Koin application.
 */
interface LanvarioKoinComponent : KoinComponent {

    override fun getKoin(): Koin = checkNotNull(lanvarioKoinApp) {
        "Lanvario.initialize() must be called first"
    }.koin

    fun getKoinAppOrNull(): KoinApplication? = lanvarioKoinApp

    fun setKoinApp(koinApp: KoinApplication) {
        lanvarioKoinApp = koinApp
    }

    /**
     * Closes the SDK's Koin application; the next initialization creates a new one.
     */
    fun closeKoin() {
        lanvarioKoinApp?.close()
        lanvarioKoinApp = null
    }
}
