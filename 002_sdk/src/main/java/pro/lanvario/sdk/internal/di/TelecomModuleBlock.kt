package pro.lanvario.sdk.internal.di

import org.koin.core.module.Module
import org.koin.dsl.binds
import pro.lanvario.sdk.internal.telecom.AndroidTelecomController
import pro.lanvario.sdk.internal.telecom.DummyTelecomController
import pro.lanvario.sdk.internal.telecom.IncomingCallMonitor
import pro.lanvario.sdk.internal.telecom.TelecomController

/**
 * Telecom scenario.
 */
internal val TelecomModuleBlock: Module.() -> Unit = {

    /**
     * Telecom services, also bound to the Android and dummy implementations.
     *
     * @see [TelecomController]
     */
    single<TelecomController> {
        // Below version 26 the dummy controller is supplied, so anything injecting
        // TelecomController must work with either implementation.
        when {
            // One single instance is shared by all three bound types.
            getAndroidMajorVersion() >= 26 -> AndroidTelecomController(get())
            else -> DummyTelecomController(get())
        }
    } binds arrayOf(AndroidTelecomController::class, DummyTelecomController::class)

    /**
     * Incoming call monitoring.
     *
     * @see [IncomingCallMonitor]
     */
    single(definition = IncomingCallMonitorFactory)
}
