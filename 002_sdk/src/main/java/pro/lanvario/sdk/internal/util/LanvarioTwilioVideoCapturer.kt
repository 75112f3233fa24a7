/*
 * Feeds ARCore camera images to Twilio as video frames. getSupportedFormats advertises a single
 * NV21 format at the camera's size and upper fps bound. startCapture stores the listener and
 * raises the capturing flag. handleImageBuffer then converts each image through ImageUtil and
 * passes the frame to that listener. stopCapture lowers the flag and clears ImageUtil.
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

import kotlin.collections.listOf

/**
 * A [VideoCapturer] implementation that works with AR core.
 */
internal class LanvarioTwilioVideoCapturer(
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val fpsUpperBound: Int,
    private val imageUtil: ImageUtil
) : VideoCapturer {
    /**
     * Only read while capturing is true, and startCapture assigns it before setting that flag, so
     * it is never read uninitialized.
     */
    private lateinit var listener: VideoCapturer.Listener
    private var capturing = false

    companion object {
        private val TAG = LanvarioTwilioVideoCapturer::class.java.simpleName
    }

    /**
     * Takes width and height from the camera image size and the frame rate from the upper end of
     * its fps range.
     */
    constructor(
        cameraConfig: CameraConfig,
        imageUtil: ImageUtil
    ) : this(
        cameraConfig.imageSize.width,
        cameraConfig.imageSize.height,
        cameraConfig.fpsRange.upper,
        imageUtil
    )

    override fun getSupportedFormats(): List<VideoFormat> = listOf(
        VideoFormat(VideoDimensions(imageWidth, imageHeight), fpsUpperBound, VideoPixelFormat.NV21)
    )

    override fun startCapture(
        captureFormat: VideoFormat,
        capturerListener: VideoCapturer.Listener
    ) {
        // We just capture at the resolution and fps of AR core.
        listener = capturerListener
        capturing = true
        // Reports success at once; the requested format is only logged, never applied.
        capturerListener.onCapturerStarted(true)
        Log.i(
            TAG,
            "Started camera capture with dimensions: ${captureFormat.dimensions}, " +
                    "framerate: ${captureFormat.framerate} pixel: ${captureFormat.pixelFormat}"
        )
    }

    override fun stopCapture() {
        capturing = false
        imageUtil.clear()
    }

    override fun isScreencast() = false

    fun handleImageBuffer(cameraImage: Image, rotation: ImageUtil.Rotation, frameNumber: Int? = null) {
        if (capturing) {
            // Images that arrive before startCapture or after stopCapture are dropped.
            listener.onFrameCaptured(createVideoFrame(cameraImage, rotation, frameNumber))
        }
    }

    /**
     * Dimensions and timestamp come from the image itself, and rotation degrees are truncated to
     * Int for RotationAngle.
     */
    private fun createVideoFrame(cameraImage: Image, rotation: ImageUtil.Rotation, frameNumber: Int?) =
        VideoFrame(imageUtil.convertYUV420888ToNV21(cameraImage, frameNumber, rotation),
            VideoDimensions(cameraImage.width, cameraImage.height),
            VideoFrame.RotationAngle.fromInt(rotation.degrees.toInt()),
            cameraImage.timestamp)
}
