/*
 * Adds or replaces the "device" logging context with a map built from a fixed version string and
 * the device's sid.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.Device
import pro.lanvario.sdk.internal.logging.LanvarioLog

internal object DeviceContextLogger : (Device) -> Unit {
    override fun invoke(device: Device) {
        LanvarioLog.addOrUpdateContext("device", LanvarioLog.createDeviceInfoMap("1.1.1", device.sid))
    }
}
