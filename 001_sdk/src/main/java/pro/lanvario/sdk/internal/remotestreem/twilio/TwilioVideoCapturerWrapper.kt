/*
 * Adapts LanvarioTwilioVideoCapturer to the SDK's VideoCapturer interface. TwilioTrackProvider
 * unwraps it to hand the inner capturer to Twilio, and every image call is forwarded unchanged.
 */
package pro.lanvario.sdk.internal.remotestreem.twilio

import android.media.Image
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.LanvarioTwilioVideoCapturer

internal class TwilioVideoCapturerWrapper(val twilioVideoCapturer: LanvarioTwilioVideoCapturer) : pro.lanvario.sdk.internal.remotestreem.VideoCapturer {

    /**
     * Builds the inner capturer from the image size, fps upper bound and ImageUtil.
     */
    constructor(imageWidth: Int, imageHeight: Int, fpsUpperBound: Int, imageUtil: ImageUtil) :
        this(LanvarioTwilioVideoCapturer(imageWidth, imageHeight, fpsUpperBound, imageUtil))

    override fun handleImageBuffer(image: Image, rotation: ImageUtil.Rotation, frameNumber: Int?) =
        twilioVideoCapturer.handleImageBuffer(image, rotation, frameNumber)
}
