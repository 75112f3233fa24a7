/*
 * Feeds camera frames to Twilio Video as a custom capturer that offers a single NV21 format, using
 * the camera config's size and the upper end of its frame-rate range. startCapture stores the
 * listener and sets the capturing flag. After that, handleImageBuffer converts each camera Image
 * to NV21 through ImageUtil and forwards it as a VideoFrame. stopCapture clears the flag and calls
 * imageUtil.clear(). Frames that arrive before startCapture or after stopCapture are dropped.
 */
package pro.lanvario.sdk.internal.util

import android.media.Image
import android.util.Log

import com.google.ar.core.CameraConfig
import com.twilio.video.VideoCapturer
import com.twilio.video.VideoDimensions
import com.twilio.video.VideoFormat
import com.twilio.video.VideoFrame
import com.twilio.video.VideoPixelFormat

class LanvarioTwilioVideoCapturer(
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val fpsUpperBound: Int,
    private val imageUtil: ImageUtil
) : VideoCapturer {

    companion object {
        private val TAG = LanvarioTwilioVideoCapturer::class.java.simpleName
    }

    /**
     * Takes the width, height and upper frame-rate bound from an ARCore CameraConfig.
     */
    constructor(cameraConfig: CameraConfig, imageUtil: ImageUtil) : this(
        imageWidth = cameraConfig.imageSize.width,
        imageHeight = cameraConfig.imageSize.height,
        fpsUpperBound = cameraConfig.fpsRange.upper,
        imageUtil = imageUtil
    )

    /**
     * This is only read while capturing is true, and startCapture assigns it before setting that
     * flag, so handleImageBuffer never reads it uninitialised.
     */
    private lateinit var listener: VideoCapturer.Listener
    private var capturing: Boolean = false

    override fun getSupportedFormats(): List<VideoFormat> {
        return listOf(
            VideoFormat(
                VideoDimensions(imageWidth, imageHeight),
                fpsUpperBound,
                VideoPixelFormat.NV21
            )
        )
    }

    override fun startCapture(captureFormat: VideoFormat, capturerListener: VideoCapturer.Listener) {
        listener = capturerListener
        capturing = true
        // Success is reported unconditionally, and the requested captureFormat is only logged.
        capturerListener.onCapturerStarted(true)
        Log.i(TAG, "Started camera capture with dimensions: ${captureFormat.dimensions}, " +
                "framerate: ${captureFormat.framerate} pixel: ${captureFormat.pixelFormat}")
    }

    override fun stopCapture() {
        capturing = false
        imageUtil.clear()
    }

    override fun isScreencast(): Boolean {
        return false
    }

    /**
     * Passes in a newly captured frame to the capturer.
     *
     * @param cameraImage the [Image] frame captured from the camera.
     */
    fun handleImageBuffer(cameraImage: Image, frameNumber: Int?) {
        if (capturing) {
            listener.onFrameCaptured(createVideoFrame(cameraImage, frameNumber))
        }
    }

    /**
     * Dimensions and timestamp come from the Image itself, not from the constructor's size, and
     * rotation is always 0.
     */
    private fun createVideoFrame(cameraImage: Image, frameNumber: Int?): VideoFrame {
        return VideoFrame(
            imageUtil.convertYUV420888ToNV21(cameraImage, frameNumber),
            VideoDimensions(cameraImage.width, cameraImage.height),
            VideoFrame.RotationAngle.ROTATION_0,
            cameraImage.timestamp
        )
    }
}
