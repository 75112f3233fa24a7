/*
 * Koin factory that builds a new LanvarioTwilioVideoCapturer from three positional Int parameters
 * and the scope's ImageUtil, then wraps it in a TwilioVideoCapturerWrapper.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.remotestreem.twilio.TwilioVideoCapturerWrapper
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.LanvarioTwilioVideoCapturer

internal object TwilioVideoCapturerWrapperFactory :
    (Scope, DefinitionParameters) -> TwilioVideoCapturerWrapper {
    override fun invoke(scope: Scope, params: DefinitionParameters): TwilioVideoCapturerWrapper {
        // Callers pass the width, then the height, then the frames-per-second upper bound. For
        // example, parametersOf(1280, 720, 30) gives 1280 by 720 with a cap of 30. Because all
        // three are Int, passing them in the wrong order still compiles.
        val imageWidth = params.component1<Int>()
        val imageHeight = params.component2<Int>()
        val fpsUpperBound = params.component3<Int>()
        val util = scope.get<ImageUtil>()
        return TwilioVideoCapturerWrapper(LanvarioTwilioVideoCapturer(imageWidth, imageHeight, fpsUpperBound, util))
    }
}
