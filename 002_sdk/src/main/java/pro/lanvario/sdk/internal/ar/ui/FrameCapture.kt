/*
 * Handles one AR frame on three paths: it sends the frame info on the IO dispatcher without
 * waiting, reads and clears any pending Streemshot request on the calling thread, and then runs
 * the capture work on the image-capture dispatcher. When a request is present, the capture work
 * uploads a JPEG of the image with its pose, feature points, intrinsics and dimensions. After
 * that, the image goes to the video capturer if there is one.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.media.Image
import com.google.ar.core.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.extensions.rotationToTop
import pro.lanvario.sdk.internal.extensions.swapped
import pro.lanvario.sdk.internal.extensions.toPlatformPoints
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * Processes one camera frame for an [ArFragment]: sends its frame info, uploads a pending
 * Streemshot taken from it, and hands the image to the video capturer.
 */
internal class FrameCapture(
  private val cameraFrameInfo: CameraFrame,
  private val cameraDimensions: Size,
  private val cameraImage: Image,
  private val pose: Pose,
  private val cameraIntrinsics: CameraIntrinsics,
  private val frameNumber: Int,
  private val frame: Frame,
  private val imageCaptureContext: ExecutorCoroutineDispatcher,
  private val fragment: ArFragment
) {

  /**
   * The returned Deferred covers only the capture work, not the frame-info send. Its value is null
   * when there is no video capturer.
   */
  fun CoroutineScope.process(): Deferred<Unit?> {
    async(Dispatchers.IO) {
      fragment.viewModel.sendCameraFrameInfo(cameraFrameInfo)
    }

    // Clearing the request here means a later call cannot pick up the same request.
    val streemshotRequest = fragment.pendingStreemshotRequest
    fragment.pendingStreemshotRequest = null

    // The point cloud is read on the calling thread before the async block, and only when there is
    // a request. The `use` call closes it afterwards.
    val featurePoints = streemshotRequest?.let {
      frame.acquirePointCloud().use {
        it.toPlatformPoints()
      }
    }

    return async(imageCaptureContext) {
      if (streemshotRequest != null) {
        // LEFT or RIGHT means the image is turned a quarter, so a 640x480 size becomes 480x640.
        val captureDimensions = when (fragment.imageUpside) {
          CameraFrame.FrameSide.LEFT, CameraFrame.FrameSide.RIGHT -> cameraDimensions.swapped()
          else -> cameraDimensions
        }

        fragment.viewModel.uploadStreemshot(streemshotRequest,
          fragment.imageUtil.convertYUV420888ToJPEG(cameraImage, fragment.imageUpside.rotationToTop),
          WallItem.Streemshot(
            inResponseToWallItemId = streemshotRequest.item.id,
            pose = pose,
            featurePoints = featurePoints.orEmpty(),
            intrinsics = cameraIntrinsics,
            dimensions = captureDimensions
          ))

        // The JPEG conversion consumed the plane buffers; rewind them so the frame can be reused
        cameraImage.planes.forEach { it.buffer.rewind() }

        // The revision is requested only after the upload call returns.
        val streemshotRevisionId = streemshotRequest.data.streemshotId
        val wallItemId = streemshotRequest.item.id
        fragment.uploadStreemshotRevision(streemshotRevisionId, wallItemId)
      }

      fragment.videoCapturer?.let {
        it.handleImageBuffer(cameraImage,
          when (fragment.alwaysSendFramesUpright) {
            true -> fragment.imageUpside.rotationToTop
            else -> ImageUtil.Rotation.ROTATE_O
          },
          frameNumber
        )
      }
    }
  }
}
