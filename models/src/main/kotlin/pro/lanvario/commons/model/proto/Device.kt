// The product's protobuf message pro.lanvario.commons.model.proto.Device (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Every field defaults to its protobuf zero value (empty string, 0, 0L or an empty list), so
 * Device() is a valid empty message. As a data class, its equality compares all seventeen fields,
 * including the order of supportedVideoCodecs.
 */
data class Device(
    val sid: String = "",
    val deviceId: String = "",
    val appId: String = "",
    val appVersion: String = "",
    val apiLevel: Int = 0,
    val brand: String = "",
    val manufacturer: String = "",
    val model: String = "",
    val moduleName: String = "",
    val osName: String = "",
    val osType: String = "",
    val osTypeVersion: String = "",
    val countryCode: String = "",
    val languageCode: String = "",
    val timeZone: String = "",
    val memoryAvailableBytes: Long = 0L,
    val supportedVideoCodecs: List<VideoCodec> = emptyList()
) : Message {
    companion object : Message.Companion<Device>
}
