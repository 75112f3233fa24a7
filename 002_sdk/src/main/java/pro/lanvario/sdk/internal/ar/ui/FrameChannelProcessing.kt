/*
 * Drains the fragment's frame channel one frame at a time. Each ARCore frame's camera image is
 * paired with its pose, intrinsics and size in a CameraFrame, and all of it goes to the fragment
 * on a dedicated capture thread. processFrames owns that thread's dispatcher, and handleArFrame
 * advances the shared frame counter.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.exceptions.NotYetAvailableException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.sdk.internal.extensions.rotatedUpright
import pro.lanvario.sdk.internal.extensions.toCameraIntrinsics
import pro.lanvario.sdk.internal.extensions.toPlatformPose
import pro.lanvario.sdk.internal.extensions.toSize

class FrameChannelProcessing(private val fragment: ArFragment) {

    /**
     * Runs until the channel closes or the scope is cancelled, and then use closes the dispatcher
     * and its single thread.
     */
    suspend fun CoroutineScope.processFrames() {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ImageCaptureThread")
        }.asCoroutineDispatcher()
            .use { dispatcher ->
                for (frame in fragment.frameChannel) {
                    // A frame is fully handled before the next is received, because handleArFrame
                    // suspends until the handler returns.
                    handleArFrame(frame, dispatcher)
                }
            }
    }

    private suspend fun CoroutineScope.handleArFrame(frame: Frame, dispatcher: ExecutorCoroutineDispatcher) {
        try {
            frame.acquireCameraImage().use { cameraImage ->
                // Frame numbers wrap around at UShort.MAX_VALUE
                val frameNumber = (fragment.currentFrameNumber % UShort.MAX_VALUE).toInt()
                val pose = frame.camera.pose.toPlatformPose()
                val cameraIntrinsics = frame.camera.imageIntrinsics.toCameraIntrinsics()
                val cameraDimensions = cameraImage.toSize()
                var cameraFrameInfo =
                    CameraFrame(
                        frameNumber = frameNumber,
                        cameraIntrinsics = cameraIntrinsics,
                        cameraDimensions = cameraDimensions,
                        imageUpSide = fragment.imageUpside,
                        cameraPose = pose
                    )
                // Only cameraFrameInfo is rotated; the image, dimensions and intrinsics are passed
                // unrotated.
                if (fragment.alwaysSendFramesUpright) {
                    cameraFrameInfo = cameraFrameInfo.rotatedUpright()
                }
                // coroutineScope waits for the async child, so the camera image is not closed
                // while the capture thread still uses it.
                coroutineScope {
                    async(dispatcher) {
                        fragment.handleArCoreFrame(
                            frame,
                            cameraImage,
                            frameNumber,
                            cameraDimensions,
                            cameraIntrinsics,
                            pose,
                            cameraFrameInfo
                        )
                    }
                }
            }
            // The counter stays in 0..65534, so 65534 + 1 = 65535 wraps to 0. It advances only
            // after an image was acquired.
            fragment.currentFrameNumber = ((fragment.currentFrameNumber.toUInt() + 1u) % 65535u).toUShort()
        } catch (e: NotYetAvailableException) {
            // No camera image for this frame yet, so it is skipped without advancing the counter.
            Log.d(ArFragment.TAG, "onUpdate Frame: $e")
        }
    }

}
