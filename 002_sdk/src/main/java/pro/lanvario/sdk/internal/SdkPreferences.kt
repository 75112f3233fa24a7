/*
 * Persists SDK values in a single named preferences file.
 */
package pro.lanvario.sdk.internal

import android.content.Context
import com.unlimity.jotaro.Preferences

internal class SdkPreferences(context: Context, appId: String) : Preferences(context, SDK_PREFS_FILE) {

    /**
     * Key joins KEY_DEVICE_ID, a colon and appId, giving each app id its own entry.
     */
    var deviceId: String by Preference("$KEY_DEVICE_ID:" + appId, "")

    companion object {
        private const val SDK_PREFS_FILE = "pro.lanvario.sdk.prefs"
        private const val KEY_DEVICE_ID = "deviceId"
    }
}
