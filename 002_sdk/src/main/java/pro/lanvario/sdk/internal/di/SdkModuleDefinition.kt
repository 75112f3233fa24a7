package pro.lanvario.sdk.internal.di

import android.app.job.JobScheduler
import android.content.ComponentName
import org.koin.core.module.Module
import pro.lanvario.sdk.internal.AppValidator
import pro.lanvario.sdk.internal.DeviceCreator
import pro.lanvario.sdk.internal.FeatureChecks
import pro.lanvario.sdk.internal.SdkPreferences
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.upload.UploadManager
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.IntentCreator
import pro.lanvario.sdk.internal.util.PermissionUtil
import pro.lanvario.sdk.internal.util.PhoneNumberUtil
import pro.lanvario.sdk.internal.util.TimeProvider

/**
 * Because (Module) -> Unit is interchangeable with Module.() -> Unit, this object can be passed
 * wherever a Koin module body is expected.
 */
internal object SdkModuleDefinition : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Each binding is keyed by its type argument.
        module.single<DeviceCreator>(definition = deviceCreatorDefinition)

        module.single<AppValidator>(definition = appValidatorDefinition)

        module.single<SessionController>(definition = sessionControllerDefinition)

        module.single<FeatureChecks>(definition = featureChecksDefinition)

        module.single<SdkPreferences>(definition = sdkPreferencesDefinition)

        module.single<UploadManager>(definition = uploadManagerDefinition)

        module.single<JobScheduler>(definition = jobSchedulerDefinition)

        module.single<ComponentName>(definition = componentNameDefinition)

        module.single<PermissionUtil>(definition = permissionUtilDefinition)

        // Factory, not single: each lookup of QueuedFileDao builds a new instance, while every
        // other type here is shared once per container.
        module.factory<QueuedFileDao>(definition = queuedFileDaoDefinition)

        module.single<ImageUtil>(definition = imageUtilDefinition)

        module.single<TimeProvider>(definition = timeProviderDefinition)

        module.single<IntentCreator>(definition = intentCreatorDefinition)

        module.single<PhoneNumberUtil>(definition = phoneNumberUtilDefinition)
    }
}
