/*
 * Registers the SDK's internal services into a Koin module, binding each interface type to a
 * definition object that builds it. The object is applied by invoking it with a Module, after
 * which lookups by these types resolve through Koin. Every binding is a single except the
 * queued-file DAO, which is a factory.
 */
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
 * Implementing the plain function type (Module) -> Unit lets this object be passed wherever a
 * Module-configuring function is accepted.
 */
internal object SdkModuleDefinition : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single<DeviceCreator>(definition = AndroidDeviceCreatorDefinition)

        module.single<AppValidator>(definition = AndroidAppValidatorDefinition)

        module.single<SessionController>(definition = SessionControllerDefinition)

        module.single<FeatureChecks>(definition = FeatureChecksDefinition)

        module.single<SdkPreferences>(definition = SdkPreferencesDefinition)

        module.single<UploadManager>(definition = UploadManagerDefinition)

        module.single<JobScheduler>(definition = JobSchedulerDefinition)

        module.single<ComponentName>(definition = ComponentNameDefinition)

        module.single<PermissionUtil>(definition = PermissionUtilDefinition)

        // As a factory, each injection of QueuedFileDao runs its definition again and gets a fresh
        // instance rather than a shared one.
        module.factory<QueuedFileDao>(definition = QueuedFileDaoDefinition)

        module.single<ImageUtil>(definition = ImageUtilDefinition)

        module.single<TimeProvider>(definition = SystemTimeProviderDefinition)

        module.single<IntentCreator>(definition = AndroidIntentCreatorDefinition)

        module.single<PhoneNumberUtil>(definition = AndroidPhoneNumberUtilDefinition)
    }
}
