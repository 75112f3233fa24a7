/*
 * Registers the SDK's Koin modules on a KoinApplication in one call: api, sdk, room, remote,
 * upload, user wall, telecom and logging. Definitions in any module left out of this list are not
 * registered by this setup step, so a new module has to be added here as well.
 */
package pro.lanvario.sdk.internal

import org.koin.core.KoinApplication
import pro.lanvario.sdk.internal.api.apiModule
import pro.lanvario.sdk.internal.di.loggingModule
import pro.lanvario.sdk.internal.di.remoteLanvarioModule
import pro.lanvario.sdk.internal.di.roomModule
import pro.lanvario.sdk.internal.di.sdkModule
import pro.lanvario.sdk.internal.di.telecomModule
import pro.lanvario.sdk.internal.di.uploadModule
import pro.lanvario.sdk.internal.di.userWallModule

internal object KoinModuleSetup : (KoinApplication) -> Unit {
    override fun invoke(koinApp: KoinApplication) {
        koinApp.modules(
                apiModule,
                sdkModule,
                roomModule,
                remoteLanvarioModule,
                uploadModule,
                userWallModule,
                telecomModule,
                loggingModule
        )
    }
}
