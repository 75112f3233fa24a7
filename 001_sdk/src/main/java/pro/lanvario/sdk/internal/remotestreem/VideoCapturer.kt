package pro.lanvario.sdk.internal.remotestreem

import android.media.Image
import pro.lanvario.sdk.internal.util.ImageUtil

/**
 * publishVideoTrack accepts only TwilioVideoCapturerWrapper instances of this.
 */
internal interface VideoCapturer {
    /**
     * Hands one camera image, turned by [rotation], to the published video track.
     */
    fun handleImageBuffer(image: Image, rotation: ImageUtil.Rotation, frameNumber: Int? = null)
}
