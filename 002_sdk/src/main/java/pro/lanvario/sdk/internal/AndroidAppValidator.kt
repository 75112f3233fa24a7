/*
 * Accepts an app only if it targets Android and its platform app id equals this package name;
 * otherwise throws LanvarioException.
 */
package pro.lanvario.sdk.internal

import android.content.Context
import pro.lanvario.commons.model.proto.App
import pro.lanvario.commons.model.proto.AppPlatform

class AndroidAppValidator(private val context: Context) : AppValidator {
    @Throws(LanvarioException::class)
    override fun validate(app: App?) {
        // A null app also fails this check, so app is non-null below.
        if (app?.platform != AppPlatform.ANDROID) {
            throw LanvarioException("App platform mismatch, platform: ${app?.platform}")
        }
        if (app.platformAppId != context.packageName) {
            throw LanvarioException("Platform App Id mismatch: '${app.platformAppId}' does not match package name '${context.packageName}'")
        }
    }
}
