/*
 * Keeps one optional CentralizedLogger behind a static facade, forwarding context and log calls to
 * it. It also builds small maps that describe the user, room, device, session config and
 * participants, keyed by the nested Context names. Callers can pass these maps as values to
 * addOrUpdateContext, which accepts Any.
 */
package pro.lanvario.sdk.internal.logging

import android.os.Build
import java.util.Locale
import java.util.TimeZone

object LanvarioLog {

    /**
     * Until this is assigned, every forwarding method below does nothing and returns null, because
     * each uses a safe call. Being internal, it can only be set from inside this module.
     */
    internal var logger : CentralizedLogger? = null

    fun addOrUpdateContext(key: String, value: Any) = logger?.addOrUpdateContext(key, value)

    fun removeContext(key: String) = logger?.removeContext(key)

    fun logInfo(tag: String?, msg: String) = logger?.logInfo(tag, msg)

    fun logWarn(tag: String?, msg: String, throwable: Throwable? = null) = logger?.logWarn(tag, msg, throwable)

    fun logError(tag: String?, msg: String, throwable: Throwable? = null) = logger?.logError(tag, msg, throwable)

    /**
     * Only forwards dispose. The logger reference stays set, so later log calls still reach the
     * same logger.
     */
    fun dispose() = logger?.dispose()

    fun createUserInfoMap(userId: String): Map<String, String> {
        return mapOf(
            Context.ID to userId
        )
    }

    fun createRoomInfoMap(roomSid: String): Map<String, String> {
        return mapOf(
            Context.SID to roomSid
        )
    }

    /**
     * Build fields and the default TimeZone and Locale are read at call time, so the map reflects
     * the settings of that moment. The SDK level is kept as an Int, which is why the value type is
     * Any.
     */
    fun createDeviceInfoMap(versionName: String, deviceSid: String): Map<String, Any> {
        return mapOf(
            Context.PLATFORM to "android",
            Context.APP_VERSION to versionName,
            Context.ANDROID_VERSION to Build.VERSION.RELEASE,
            Context.ANDROID_SDK_LEVEL to Build.VERSION.SDK_INT,
            Context.MANUFACTURER to Build.MANUFACTURER,
            Context.MODEL to Build.MODEL,
            Context.TIMEZONE to TimeZone.getDefault().displayName,
            Context.DEVICE_COUNTRY to Locale.getDefault().country,
            Context.DEVICE_LOCALE to Locale.getDefault().displayName,
            Context.SID to deviceSid
        )
    }

    fun createSessionConfigMap(sessionConfigMap: Map<String, Any>): Map<String, Map<String, Any>> {
        return mapOf(
            Context.CONFIG to sessionConfigMap
        )
    }

    /**
     * A null remoteUserId still keeps the REMOTE_USER_ID key in the map, with a null value,
     * instead of leaving it out.
     */
    fun createRoomParticipantsMap(localUserId: String, localDeviceId: String, remoteUserId: String?): Map<String, String?> {
        return mapOf(
            Context.LOCAL_USER_ID to localUserId,
            Context.LOCAL_DEVICE_ID to localDeviceId,
            Context.REMOTE_USER_ID to remoteUserId
        )
    }

    /**
     * Key names used by the builders above. ID and SID appear in more than one map, so a map's
     * meaning comes from the key it is stored under.
     */
    object Context {

        const val USER = "user"
        const val DEVICE = "device"
        const val ROOM_PARTICIPANTS = "roomParticipants"
        const val ROOM = "room"
        const val SESSION = "session"
        const val COMPANY_CODE = "companyCode"

        const val ID = "id"
        const val PLATFORM = "platform"
        const val APP_VERSION = "appVersion"
        const val ANDROID_VERSION = "androidVersion"
        const val ANDROID_SDK_LEVEL = "androidSdkLevel"
        const val MANUFACTURER = "manufacturer"
        const val MODEL = "model"
        const val TIMEZONE = "timezone"
        const val DEVICE_COUNTRY = "deviceCountry"
        const val DEVICE_LOCALE = "deviceLocale"
        const val LOCAL_USER_ID = "localUserId"
        const val LOCAL_DEVICE_ID = "localDeviceId"
        const val REMOTE_USER_ID = "remoteUserId"
        const val CONFIG = "config"
        const val LABEL = "label"
        const val AUDIO_TRACK = "audioTrack"
        const val VIDEO_TRACK = "videoTrack"
        const val TOOLS = "tools"
        const val SID = "sid"
    }

}
