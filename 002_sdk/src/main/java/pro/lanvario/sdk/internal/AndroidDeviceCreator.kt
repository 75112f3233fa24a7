/*
 * Builds a Device record describing this handset for a given app id. It combines build properties,
 * the current locale and time zone, and the runtime's memory ceiling. It adds a device id kept in
 * SdkPreferences and the video codecs the hardware supports. The id is saved on first use, so
 * later calls report the same id.
 */
package pro.lanvario.sdk.internal

import android.content.Context
import android.os.Build
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.VideoCodec
import tvi.webrtc.MediaCodecVideoDecoder
import tvi.webrtc.MediaCodecVideoEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.collections.listOfNotNull

internal class AndroidDeviceCreator(
    private val context: Context,
    private val sdkPreferences: SdkPreferences
) : DeviceCreator {
    override fun createDeviceWithAppId(appId: String): Device {
        // From API 25 on, the first entry of the locale list is used; older levels read the
        // deprecated single locale field.
        val locale: Locale =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
        return Device(
            deviceId = makeDeviceId(),
            appId = appId,
            apiLevel = Build.VERSION.SDK_INT,
            appVersion = "0.0.0",
            brand = Build.BRAND,
            countryCode = locale.country,
            languageCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) locale.toLanguageTag() else locale.toString(),
            manufacturer = Build.MANUFACTURER,
            memoryAvailableBytes = Runtime.getRuntime().maxMemory(),
            model = Build.MODEL,
            moduleName = Build.BOARD,
            osName = "Android",
            osType = "Android",
            osTypeVersion = Build.VERSION.RELEASE,
            timeZone = TimeZone.getDefault().id,
            supportedVideoCodecs = determineSupportedVideoCodecs()
        )
    }

    private fun makeDeviceId(): String {
        val deviceId = sdkPreferences.deviceId
        // When the stored id is empty, a random UUID is generated, saved and returned; otherwise
        // the saved id is reused.
        return when (deviceId) {
            "" -> UUID.randomUUID().toString().also { sdkPreferences.deviceId = it }
            else -> deviceId
        }
    }

    private fun determineSupportedVideoCodecs(): List<VideoCodec> {
        // H264 is listed only when both the hardware decoder and encoder support it; VP8 and VP9
        // are always listed.
        val isH264Supported = MediaCodecVideoDecoder.isH264HwSupported() &&
                MediaCodecVideoEncoder.isH264HwSupported()
        return listOfNotNull(
            VideoCodec.VP8,
            VideoCodec.VP9,
            if (isH264Supported) VideoCodec.H264 else null
        )
    }
}
