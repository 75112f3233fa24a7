package pro.lanvario.sdk.internal.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The runtime permissions a session needs before it starts: the camera for the video and AR views
 * and the microphone for the call's audio. Location is asked for by the room itself when a GPS
 * position is requested, so it is not required up front.
 */
class PermissionUtil {

    fun getRequiredPermissions(): List<String> = REQUIRED_PERMISSIONS

    /**
     * The required permissions that [context] has not been granted, in the order of
     * [getRequiredPermissions].
     */
    fun getMissingPermissions(context: Context): List<String> =
        REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    companion object {
        private val REQUIRED_PERMISSIONS = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }
}
