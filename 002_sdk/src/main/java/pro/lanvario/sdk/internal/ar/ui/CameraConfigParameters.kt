/*
 * Supplies Koin definition parameters taken from a camera configuration: image width, image height
 * and the upper bound of the frame rate range, in that order.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.core.CameraConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf

internal class CameraConfigParameters(
    config: CameraConfig
) : () -> DefinitionParameters {
    private val cameraConfig = config

    /**
     * Koin parameters are read by position, so the order of these three values matters.
     */
    override fun invoke(): DefinitionParameters = parametersOf(
        cameraConfig.imageSize.width,
        cameraConfig.imageSize.height,
        cameraConfig.fpsRange.upper
    )
}
