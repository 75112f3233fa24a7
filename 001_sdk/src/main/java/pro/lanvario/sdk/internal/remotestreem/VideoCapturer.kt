package pro.lanvario.sdk.internal.remotestreem

import android.media.Image
import pro.lanvario.sdk.internal.util.ImageUtil

/**
 * publishVideoTrack accepts only TwilioVideoCapturerWrapper instances of this.
 */
internal interface VideoCapturer {
    /**
     * Sends one camera image, turned by [rotation], as a frame of the video track.
     */
    fun handleImageBuffer(image: Image, rotation: ImageUtil.Rotation, frameNumber: Int? = null)
}
