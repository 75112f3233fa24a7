/*
 * Builds Koin definition parameters from the capture config each time it is invoked, holding
 * width, height and fpsMax in that positional order.
 */
package pro.lanvario.sdk.internal.ui

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf

internal class CaptureParametersProvider(
    private val captureConfig: Camera2Fragment.CaptureConfig,
) : Function0<DefinitionParameters> {
    override fun invoke(): DefinitionParameters =
        parametersOf(captureConfig.width, captureConfig.height, captureConfig.fpsMax)
}
