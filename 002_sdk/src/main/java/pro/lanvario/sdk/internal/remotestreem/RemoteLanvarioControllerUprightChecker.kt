package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.functions.Function
import pro.lanvario.model.proto.WallItem

/**
 * Decides whether frames must always be sent upright: true unless there are capabilities
 * and every one of them can receive non-upright camera images
 */
internal object RemoteLanvarioControllerUprightChecker :
    Function<Map<Pair<String, String>, WallItem.Capabilities>, Boolean> {
    override fun apply(deviceCapabilitiesMap: Map<Pair<String, String>, WallItem.Capabilities>): Boolean {
        // An empty map yields true, so frames stay upright until some capabilities are known.
        if (deviceCapabilitiesMap.isNotEmpty()) {
            for ((_, deviceCapabilities) in deviceCapabilitiesMap) {
                // One device lacking the capability forces upright frames; e.g. two devices, one
                // false, gives true.
                if (!deviceCapabilities.canReceiveNonUprightCameraImages) return true
            }
            return false
        }

        return true
    }
}
