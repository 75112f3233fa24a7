/*
 * Contract for building a Device record for a given app id.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.Device

interface DeviceCreator {
    fun createDeviceWithAppId(appId: String): Device
}
