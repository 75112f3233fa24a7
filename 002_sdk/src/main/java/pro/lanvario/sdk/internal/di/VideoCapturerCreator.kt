package pro.lanvario.sdk.internal.di

import com.google.ar.core.CameraConfig
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.ui.Camera2Fragment

/**
 * Builds the capturer for the camera config that is passed: the ARCore one of ArFragment or the
 * Camera2 one of Camera2Fragment. Either way the frames have its size and at most its frame rate.
 */
internal object VideoCapturerCreator : (Scope, DefinitionParameters) -> VideoCapturer {
    override fun invoke(scope: Scope, params: DefinitionParameters): VideoCapturer =
        when (val config = params.component1<Any>()) {
            is CameraConfig -> TwilioVideoCapturerWrapperFactory(
                scope,
                parametersOf(config.imageSize.width, config.imageSize.height, config.fpsRange.upper)
            )
            is Camera2Fragment.CaptureConfig -> TwilioVideoCapturerWrapperFactory(
                scope,
                parametersOf(config.width, config.height, config.fpsMax)
            )
            else -> throw IllegalArgumentException("No video capturer for camera config $config")
        }
}
