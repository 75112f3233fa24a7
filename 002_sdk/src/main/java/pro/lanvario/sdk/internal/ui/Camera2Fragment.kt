package pro.lanvario.sdk.internal.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.PermissionException
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.applicationName
import pro.lanvario.sdk.internal.extensions.displayDialog
import pro.lanvario.sdk.internal.extensions.rotatedUpright
import pro.lanvario.sdk.internal.extensions.rotationToTop
import pro.lanvario.sdk.internal.extensions.swapped
import pro.lanvario.sdk.internal.extensions.toSize
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.tool.ToolDelegate
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.calculateCameraFrameUpSide
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.widget.AutoFitTextureView

/**
 * The lint warning is suppressed because openCamera checks the CAMERA permission before calling
 * CameraManager.openCamera.
 */
@SuppressLint("MissingPermission")
class Camera2Fragment : Fragment(), LanvarioKoinComponent, ActivityCompat.OnRequestPermissionsResultCallback {
    private lateinit var viewModel: Camera2ViewModel
    internal lateinit var toolViewModel: ToolViewModel
    private var pictureInPictureModeDisposable: Disposable? = null

    /**
     * The [android.util.Size] of camera preview.
     */
    private lateinit var previewSize: Size

    /**
     * The class responsible for handling the tools requested by the person using the app
     */
    internal var toolDelegate: ToolDelegate? = null

    /**
     * The video capturer used to send images scrapped from the camera stream
     */
    private var videoCapturer: VideoCapturer? = null

    /**
     * The [pro.lanvario.sdk.internal.ui.Camera2Fragment.CaptureConfig] that should be used the next time the
     * camera is turned on.
     */
    private val captureConfig: BehaviorSubject<CaptureConfig> = BehaviorSubject.create()

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(cameraDevice: CameraDevice) {
            // Releasing here pairs with the tryAcquire in openCamera. closeCamera therefore waits
            // until an open in progress has reached onOpened or onDisconnected.
            cameraOpenCloseLock.release()
            this@Camera2Fragment.cameraDevice = cameraDevice
            // onOpened runs on backgroundHandler, because openCamera passes it, so the session is
            // also created on the background thread.
            createCameraPreviewSession()
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            if (this@Camera2Fragment.cameraDevice == null) {
                cameraOpenCloseLock.release()
            }
            cameraDevice.close()
            this@Camera2Fragment.cameraDevice = null
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            // The device is closed first, and the lock released if the open was still pending,
            // then the error code is reported.
            onDisconnected(cameraDevice)
            viewModel.onException(
                RuntimeException("CameraDevice StateCallback error code: $error")
            )
        }
    }

    /**
     * The id for the type of camera that will be used for capture.
     */
    private var cameraId = CAMERA_ID_NO_BACK_CAMERA_FOUND

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * An additional thread for running camera operations and other calculations that shouldn't
     * run on the UI thread
     */
    private var backgroundThread: HandlerThread? = null

    /**
     * A [Handler] for running camera operations and other calculations that shouldn't
     * run on the UI thread
     */
    private var backgroundHandler: Handler? = null

    /**
     * Provides access to the received camera images and notifies when a new image is available
     */
    private var videoFrameReader: ImageReader? = null

    /**
     * The orientation of the current image being processed. The value of this is sent up to the
     * server with each camera frame.
     */
    private var imageUpside: CameraFrame.FrameSide = CameraFrame.FrameSide.LEFT

    /**
     * The frame number that we keep track of to create a monotonically increasing number up to
     * a limit.
     */
    private var currentFrameNumber: UShort = 0u

    /**
     * The callback to receive the next [ImageReader] image.
     */
    private val onVideoFrameAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        reader.acquireLatestImage()?.use { image ->
            val frameNumber = currentFrameNumber.toUInt().rem(65535u).toInt()

            val cameraDimensions = image.toSize()

            // frameNumber is currentFrameNumber modulo 65535, so it always stays in 0..65534. The
            // same number goes to both the frame info and the capturer.
            var cameraFrameInfo = CameraFrame(
                frameNumber = frameNumber,
                cameraDimensions = cameraDimensions,
                imageUpSide = imageUpside
            )
            // When upright sending is on, the frame info goes through rotatedUpright, and the
            // capturer below gets getRotationToTop(imageUpside) to match. Otherwise the capturer
            // gets ROTATE_O.
            if (alwaysSendFramesUpright) {
                cameraFrameInfo = cameraFrameInfo.rotatedUpright()
            }

            viewModel.sendCameraFrameInfo(cameraFrameInfo)
            // The request is cleared before the upload, so each request is served by exactly one
            // frame. This listener and the streemshotRequest subscription both run on the
            // background looper, so they never race on this field.
            pendingStreemshotRequest?.also {
                pendingStreemshotRequest = null
                // A LEFT or RIGHT up side means the image is turned a quarter turn, so the
                // streemshot gets swapped dimensions. For example, a 1280x720 frame with LEFT is
                // described as 720x1280.
                val flipped = if (imageUpside == CameraFrame.FrameSide.LEFT || imageUpside == CameraFrame.FrameSide.RIGHT) {
                    cameraDimensions.swapped()
                } else {
                    cameraDimensions
                }
                viewModel.uploadStreemshot(it,
                    imageUtil.convertYUV420888ToJPEG(image, imageUpside.rotationToTop),
                    WallItem.Streemshot(inResponseToWallItemId = it.item.id, dimensions = flipped))
                // Rewinding every plane puts the buffers back at their start, so handleImageBuffer
                // below reads the whole image no matter where the JPEG conversion left the
                // positions.
                image.planes.forEach { plane -> plane.buffer.rewind() }
            }
            videoCapturer?.handleImageBuffer(
                    image = image,
                    rotation = if (alwaysSendFramesUpright) imageUpside.rotationToTop else ImageUtil.Rotation.ROTATE_O,
                    frameNumber = frameNumber
            )
            // Only increment the frame number after a successful frame has been sent
            currentFrameNumber = ((currentFrameNumber.toUInt() + 1u) % 65535u).toUShort()
        }
    }


    /**
     * The pending streemshot request, if there is one, so we can use it to process the next
     * frame to create the streemshot
     */
    private var pendingStreemshotRequest: TypedWallItem<WallItem, WallItem.StreemshotRequest>? = null

    /**
     *  Whether or not the frames sent to the server should always be sent upright regardless
     *  of the camera orientation.
     */
    private var alwaysSendFramesUpright = true

    /**
     *  Guards opening and closing of the [CameraDevice].
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Orientation of the camera sensor
     */
    private var sensorOrientation = 0

    /**
     * The [android.hardware.camera2.CaptureRequest.Builder] template.
     */
    private var captureTemplate = CameraDevice.TEMPLATE_RECORD

    /**
     * The highest frame rate range to request from the camera, defaulted to 30 as the highest
     */
    private var framesPerSecondRange = Range.create(MAX_FPS, MAX_FPS)

    private val imageUtil by inject<ImageUtil>()

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    /**
     * Whether or not to get the front or back camera
     */
    lateinit var cameraDirection: CameraDirection
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = getViewModel<Camera2ViewModel> {
            parametersOf(this.arguments, savedInstanceState)
        }
        toolViewModel = getViewModel<ToolViewModel> {
            parametersOf(this.arguments, savedInstanceState)
        }
        // With no argument, the world-facing (back) camera is used. newInstance sets the argument
        // only for the person-facing camera.
        cameraDirection = this.arguments?.getString(ARG_CAMERA_DIRECTION)?.let {
            CameraDirection.valueOf(it)
        } ?: CameraDirection.CAMERA_DIRECTION_WORLD
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.camera2_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.showToolView.uiSubscribe(
                viewLifecycleOwner,
                this::handleViewModelError,
                this::handleShowToolView
        )
    }

    override fun onStart() {
        super.onStart()
        viewModel.imageUpside.uiSubscribe(
                this,
                {
                    LanvarioLog.logError(TAG, "Error with imageUpside update", it)
                    viewModel.onException(
                            RuntimeException("Error with orientation update", it)
                    )
                },
                {
                    imageUpside = it
                }
        )
        // A new capturer is created and its tracks published whenever remote lanvario activity
        // emits, or when a different CaptureConfig arrives. captureConfig is a BehaviorSubject, so
        // a resubscription after restart replays the last config.
        Observables.combineLatest(viewModel.remoteLanvarioActive, captureConfig.distinctUntilChanged())
                .uiSubscribe(this, this::handleViewModelError) { (_, captureConfig) ->
                    createVideoCapturerAndPublishTracks(captureConfig)
                }
        startBackgroundThreadAndOpenCamera()
    }

    override fun onResume() {
        super.onResume()
        // toolDelegate is only assigned once the tool view is measured; until then it is null.
        val toolView = requireView().findViewById<FrameLayout>(R.id.toolView)!!
        toolView.viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredLayoutListener(toolView, this))
        // backgroundHandler is created in onStart, so it normally exists by now. If it does not,
        // streemshot requests are not observed and an exception is reported.
        backgroundHandler?.looper?.let { bgLooper ->
            val scopeProvider = AndroidLifecycleScopeProvider.from(this)
            // Requests are observed on the camera background looper, the same one that runs the
            // frame listener.
            viewModel.streemshotRequest.observeOn(AndroidSchedulers.from(bgLooper))
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // update the streemshot to the newest one.
                    pendingStreemshotRequest = it
                }, {
                    LanvarioLog.logError(TAG, "Error subscribing to streemshot requests", it)
                    viewModel.onException(
                        RuntimeException(
                            "Error subscribing to streemshot requests",
                            it
                        )
                    )
                })
        } ?: run {
            LanvarioLog.logError(TAG, "Background thread not available for streemshot request handling")
            viewModel.onException(
                RuntimeException(
                    "Background thread not available for streemshot request handling"
                )
            )
        }
        // imageUpside is also written from viewModel.imageUpside in onStart. Whichever stream
        // emits last wins.
        viewModel.orientationValue.uiSubscribe(this, {
            LanvarioLog.logError(TAG, "Error with orientation update", it)
            viewModel.onException(
                    RuntimeException("Error with orientation update", it)
            )
        }, {
            // The display orientation is combined with the sensorOrientation recorded in
            // setUpCameraOutputs.
            imageUpside = calculateCameraFrameUpSide(it, sensorOrientation)
        })
        viewModel.alwaysSendFramesUpright.uiSubscribe(this, {
            // Errors are ignored here
        }, {
            alwaysSendFramesUpright = it
        })
        viewModel.showCameraView.uiSubscribe(this, {
            // Do nothing when we get an error, the TextureView for the camera just won't appear
        }, this::handleCameraViewUpdates)
    }

    override fun onStop() {
        // The camera, session and reader are closed while the background thread still runs, then
        // the thread is drained and joined. The camera is opened again in onStart.
        closeCameraAndStopPublishingTracks()
        super.onStop()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        viewModel.onSystemPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    private fun handleViewModelError(e: Throwable) {
        LanvarioLog.logError(TAG, "Error getting remote lanvario state.", e)
        viewModel.onException(
                RuntimeException("Error getting remote lanvario state.", e)
        )
    }

    private fun handleShowToolView(showToolView: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.toolView)?.also {
            it.visibility = if (showToolView) View.VISIBLE else View.GONE
        }
    }

    private val displayPrivate: Display
        @Suppress("DEPRECATION")
        get() = when {
            // Below API 30 the deprecated defaultDisplay is used. From API 30 a null
            // context.display throws.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> requireActivity().windowManager.defaultDisplay
            else -> requireContext().display
                ?: throw IllegalStateException("context.display must not be null")
        }

    private fun createVideoCapturerAndPublishTracks(captureConfig: CaptureConfig) {
        videoCapturer = getKoin().getScope(Scope.REMOTE_LANVARIO.name).get<VideoCapturer>(
            parameters = CaptureParametersProvider(captureConfig)
        ).also {
            viewModel.publishTracks(it)
        }
    }


    private fun startBackgroundThreadAndOpenCamera() {
        // When the screen is turned off and turned back on, the [SurfaceTexture] is already available, and "onSurfaceTextureAvailable" will not be called.
        // In this case, we can open a camera and start preview from here (otherwise, we wait until the surface is ready in
        // the [SurfaceTextureListener].
        startBackgroundThread()
        val texture = requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!
        if (texture.isAvailable) {
            openCamera(texture.width, texture.height)
        } else {
            texture.surfaceTextureListener = surfaceTextureListener
        }
    }

    private fun closeCameraAndStopPublishingTracks() {
        closeCamera()
        stopBackgroundThread()
        // Nulling the capturer makes the frame listener's videoCapturer?. call a no-op for any
        // frame still in flight.
        viewModel.unpublishTracks()
        // ensure that the videoCapturer is cleared out
        videoCapturer = null
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    @SuppressLint("LongLogTag")
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraExpectedFacing =
                if (cameraDirection == CameraDirection.CAMERA_DIRECTION_WORLD) {
                    CameraCharacteristics.LENS_FACING_BACK
            } else {
                CameraCharacteristics.LENS_FACING_FRONT
            }
            // This picks the first camera whose facing matches and which has a stream
            // configuration map. If none matches, the value falls back to the sentinel for the
            // expected direction.
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                    var foundCamera = false
                    val characteristics = manager.getCameraCharacteristics(id)
                    val lenseDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
                    if (lenseDirection != null) {
                        if (lenseDirection == cameraExpectedFacing) {
                            val map = characteristics.get(
                                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                            )
                            if (map != null) {
                                foundCamera = true
                            }
                        }
                    }
                    foundCamera
                } ?: if (cameraExpectedFacing == CameraCharacteristics.LENS_FACING_BACK) {
                CAMERA_ID_NO_BACK_CAMERA_FOUND
            } else {
                CAMERA_ID_NO_FRONT_CAMERA_FOUND
            }
            // The sentinels are compared by equality only. On a match, a dialog is shown and
            // this.cameraId is left unchanged.
            if (cameraId == CAMERA_ID_NO_BACK_CAMERA_FOUND ||
                cameraId == CAMERA_ID_NO_FRONT_CAMERA_FOUND) {
                val noCameraMessage = if (cameraId == CAMERA_ID_NO_BACK_CAMERA_FOUND) {
                    getString(R.string.dialog_camera_no_back_camera)
                } else {
                    getString(R.string.dialog_camera_no_front_camera)
                }
                LanvarioLog.logError(TAG, noCameraMessage)
                displayDialog(
                        getString(R.string.unexpected_error_title),
                        noCameraMessage
                ) {
                    viewModel.onException(RuntimeException(noCameraMessage))
                }
                return
            }
            this.cameraId = cameraId
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            // The IllegalStateException thrown here is caught below and shown as the
            // unexpected-error dialog, like a null display from displayPrivate.
            val map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: throw IllegalStateException("CameraCharacteristics has no SCALER_LANVARIO_CONFIGURATION_MAP")

            // The chosen range is used both for the repeating request and for
            // CaptureConfig.fpsMax.
            cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.let {
                framesPerSecondRange = chooseOptimalFpsRange(it.toList())
            }

            cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.let { capabilities ->
                // Depth cameras that aren't backward compatible use the preview template
                if (capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) &&
                        !capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    captureTemplate = CameraDevice.TEMPLATE_PREVIEW
                }
            }

            // When the camera offers no YUV_420_888 size, this returns before previewSize, the
            // reader and captureConfig are set, so no capturer is created from this call.
            val outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888)
            if (outputSizes == null || outputSizes.isEmpty()) {
                return
            }
            // Find out if we need to swap dimension to get the preview size relative to sensor
            // coordinate.
            val display = displayPrivate
            val displayRotation = display.rotation

            // sensorOrientation has to be stored before areDimensionsSwapped is called, because
            // that method reads the field rather than taking it as a parameter.
            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            viewModel.updateSensorOrientation(sensorOrientation)
            val swappedDimensions = areDimensionsSwapped(displayRotation)

            val displaySize = Point()
            val realMetrics = DisplayMetrics()
            display.getRealMetrics(realMetrics)

            displaySize.x = realMetrics.widthPixels
            displaySize.y = realMetrics.heightPixels

            val rotatedPreviewWidth = if (swappedDimensions) height else width
            val rotatedPreviewHeight = if (swappedDimensions) width else height
            // The maximum comes from the real display size in sensor coordinates, capped to
            // 1280x720. For example, a portrait 1080x2340 display with a swap gives 2340x1080,
            // capped to 1280x720.
            var maxPreviewWidth = if (swappedDimensions) displaySize.y else displaySize.x
            var maxPreviewHeight = if (swappedDimensions) displaySize.x else displaySize.y

            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH
            }

            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT
            }

            previewSize = chooseOptimalSize(
                    outputSizes,
                    rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight)

            // We fit the aspect ratio of TextureView to the size of preview we picked.
            val textureView = requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!
            // Preview sizes are in sensor coordinates, so the aspect ratio is given as
            // width:height in landscape and as height:width in portrait.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.width, previewSize.height)
            } else {
                textureView.setAspectRatio(previewSize.height, previewSize.width)
            }

            // The reader holds two images. This leaves acquireLatestImage room to drop a stale
            // frame instead of stalling the stream. Frames are delivered on backgroundHandler.
            videoFrameReader =
                ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).apply {
                    setOnImageAvailableListener(onVideoFrameAvailableListener, backgroundHandler)
                }
            // Emitting here is what triggers capturer creation through the combineLatest in
            // onStart. Because CaptureConfig is a data class, distinctUntilChanged skips
            // recreating the capturer when the same size and fps come back.
            captureConfig.onNext(CaptureConfig(previewSize.width, previewSize.height, framesPerSecondRange.upper))
        } catch (e: CameraAccessException) {
            LanvarioLog.logError(TAG, "Failure accessing camera", e)
            displayDialog(
                    getString(R.string.unexpected_error_title),
                    getString(R.string.dialog_camera_camera_access_error)
            ) {
                viewModel.onException(
                        RuntimeException("Failure accessing camera", e)
                )
            }
        } catch (e: IllegalStateException) {
            LanvarioLog.logError(TAG, "Failure configuring camera", e)
            displayDialog(
                getString(R.string.unexpected_error_title),
                getString(R.string.dialog_camera_unexpected_error)
            ) {
                viewModel.onException(
                    RuntimeException("Failure configuring camera", e)
                )
            }
        } catch (e: NullPointerException) {
            LanvarioLog.logError(TAG, "Failure configuring camera", e)
            viewModel.onException(
                    RuntimeException("Failure configuring camera", e)
            )
        }
    }

    /**
     * Determines if the dimensions are swapped given the phone's current rotation.
     *
     * @param displayRotation The current rotation from [android.view.Display.getRotation]
     * @return true if the dimensions are swapped, false otherwise.
     */
    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        var swappedDimensions = false
        // With the display at ROTATION_0 and a sensor mounted at 90, the result is true. A
        // 1080x2340 portrait view is then matched against sizes as 2340x1080. Any rotation value
        // other than the four Surface constants is logged, and the result is false.
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true
                }
            }
            else -> {
                LanvarioLog.logError(
                        TAG,
                        "Display rotation is invalid: $displayRotation"
                )
            }
        }
        return swappedDimensions
    }

    /**
     * Opens the camera specified by [cameraId].
     */
    private fun openCamera(width: Int, height: Int) {
        val permission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            displayDialog(
                    getString(R.string.unexpected_error_title),
                    String.format(
                        getString(R.string.dialog_camera_permissions_denied_closing_format),
                        requireContext().applicationName()
                    )
            ) {
                LanvarioLog.logError(TAG, "Camera permission not granted")
                viewModel.onException(PermissionException(listOf(Manifest.permission.CAMERA)))
            }
            return
        }
        setUpCameraOutputs(width, height)
        if (videoFrameReader == null) {
            return
        }
        configureTransform(width, height)
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The lock is held from here until stateCallback reports the outcome of openCamera.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                viewModel.onException(
                        RuntimeException("Time out waiting to lock camera opening.")
                )
                return
            }
            // Device state callbacks are delivered on backgroundHandler, which
            // startBackgroundThread sets before this point.
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            displayDialog(
                    getString(R.string.unexpected_error_title),
                    getString(R.string.dialog_camera_camera_access_error)
            ) {
                viewModel.onException(
                        RuntimeException("Failure configuring camera", e)
                )
            }
        } catch (e: InterruptedException) {
            LanvarioLog.logError(
                    TAG,
                    "Interrupted while trying to lock camera opening.",
                    e
            )
            viewModel.onException(
                    RuntimeException("Interrupted while trying to lock camera opening.", e)
            )
        }

    }

    /**
     * Closes the current [CameraDevice].
     */
    private fun closeCamera() {
        try {
            // Blocking here keeps the close from overlapping an open that is still in progress.
            // Resources are closed session first, then device, then reader.
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            videoFrameReader?.close()
            videoFrameReader = null
        } catch (e: InterruptedException) {
            LanvarioLog.logError(
                    TAG,
                    "Interrupted while trying to lock camera closing.",
                    e
            )
            viewModel.onException(
                    RuntimeException("Interrupted while trying to lock camera closing.", e)
            )
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Shows or hides the camera preview.
     */
    private fun handleCameraViewUpdates(showCamera: Boolean) {
        if (showCamera) {
            requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!.apply {
                visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!.apply {
                // INVISIBLE keeps the TextureView in the layout with its size, unlike the GONE
                // used for the tool view.
                visibility = View.INVISIBLE
            }
        }
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground").also {
            it.start()
        }
        backgroundHandler = backgroundThread?.looper?.let { Handler(it) }
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        // quitSafely lets messages that are already due finish. join then waits for the thread to
        // end before the references are cleared.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            LanvarioLog.logError(
                    TAG,
                    "Error stopping background thread",
                    e
            )
            viewModel.onException(
                    RuntimeException("Error stopping background thread", e)
            )
        }

    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            val texture = requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!.surfaceTexture
            if (texture == null) {
                LanvarioLog.logWarn(TAG, "SurfaceTexture is null while creating camera preview session")
            }

            // We configure the size of default buffer to be the size of camera preview we want.
            texture?.setDefaultBufferSize(previewSize.width, previewSize.height)

            // This is the output Surface we need to start preview.
            val surface = Surface(texture)
            val lanvarioSurface = videoFrameReader?.surface

            val stateCallback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(session: CameraCaptureSession) = Unit
                override fun onConfigured(session: CameraCaptureSession) {
                    // The device may have been closed and nulled before the session finished
                    // configuring. In that case no request is started.
                    cameraDevice?.let {
                        // We set up a CaptureRequest.Builder with the output Surface.
                        val previewRequestBuilder = it.createCaptureRequest(captureTemplate)
                        previewRequestBuilder.addTarget(surface)
                        lanvarioSurface?.let { surface -> previewRequestBuilder.addTarget(surface) }
                        previewRequestBuilder.apply {
                            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framesPerSecondRange)
                        }

                        // The repeating request targets both the preview surface and the reader
                        // surface, so every frame reaches the TextureView and the frame listener.
                        session.setRepeatingRequest(
                            previewRequestBuilder.build(),
                            object : CameraCaptureSession.CaptureCallback() {},
                            backgroundHandler
                        )
                    }
                }
            }
            // A null handler means the session callbacks run on the calling thread's looper, which
            // is the background thread when this is called from onOpened.
            cameraDevice?.createCaptureSession(
                    mutableListOf(surface, lanvarioSurface),
                    stateCallback,
                    null
            )
        } catch (e: CameraAccessException) {
            LanvarioLog.logError(
                    TAG,
                    "Failure creating camera preview session",
                    e
            )
            viewModel.onException(
                    RuntimeException("Failure creating camera preview session", e)
            )
        }

    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to `textureView`.
     * This method should be called after the camera preview size is determined in
     * setUpCameraOutputs and also the size of `textureView` is fixed.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Returning before any view or previewSize access avoids requireActivity throwing when the
        // fragment is detached.
        if (null == activity) {
            return
        }
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The buffer rectangle uses the preview height as its width and the preview width as its
        // height, because preview sizes are in sensor coordinates.
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // This scales the buffer so it covers the whole view on both axes. For example, a
            // 1280x720 preview in a 1920x1080 view gives max(1080/720, 1920/1280) = 1.5.
            val scale = Math.max(
                    viewHeight.toFloat() / previewSize.height,
                    viewWidth.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // With ROTATION_90 (1) this is 90 * (1 - 2) = -90 degrees. With ROTATION_270 (3) it is
            // 90 * (3 - 2) = 90 degrees.
            matrix.postRotate((90 * (rotation - 2).toFloat()), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            // At ROTATION_180 only a half-turn is applied. ROTATION_0 leaves the matrix as
            // identity.
            matrix.postRotate(180f, centerX, centerY)
        }
        requireView().findViewById<AutoFitTextureView>(R.id.textureView)!!.setTransform(matrix)
    }

    /**
     * Equality of this data class decides whether distinctUntilChanged lets a config through.
     */
    data class CaptureConfig(val width: Int, val height: Int, val fpsMax: Int)

    companion object {

        internal val TAG = Camera2Fragment::class.java.simpleName

        /**
         * Max preview width that is guaranteed by Camera2 API
         */
        private const val MAX_PREVIEW_WIDTH = 1280

        /**
         * Max preview height that is guaranteed by Camera2 API
         */
        private const val MAX_PREVIEW_HEIGHT = 720

        /**
         * The camera id starts at the back-camera sentinel until setUpCameraOutputs finds a real
         * camera.
         */
        private const val CAMERA_ID_NO_BACK_CAMERA_FOUND = "CAMERA_ID_NO_BACK_CAMERA_FOUND"
        private const val CAMERA_ID_NO_FRONT_CAMERA_FOUND = "CAMERA_ID_NO_FRONT_CAMERA_FOUND"

        /**
         * The maximum Frames Per Second we are trying to achieve when requesting frames from the
         * camera.
         */
        private const val MAX_FPS = 30

        const val ARG_CAMERA_DIRECTION = "ARG_CAMERA_DIRECTION"

        /**
         * Creates a new [Camera2Fragment]
         */
        fun newInstance(personFacing: Boolean): Camera2Fragment {
            // Passing false leaves arguments null, which onCreate reads as CAMERA_DIRECTION_WORLD.
            return Camera2Fragment().apply {
                if (personFacing) {
                    val bundle = Bundle()
                    bundle.putString(
                            ARG_CAMERA_DIRECTION,
                            CameraDirection.CAMERA_DIRECTION_PERSON.name
                    )
                    arguments = bundle
                }
            }
        }

        /**
         * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
         * width and height are at least as large as the respective texture view values and
         * that fits within the maximum size.
         *
         * @param choices           The list of sizes that the camera supports for the intended output class
         * @param textureViewWidth  The minimum desired width
         * @param textureViewHeight The minimum desired height
         * @param maxWidth          The maximum allowed width
         * @param maxHeight         The maximum allowed height
         * @return The optimal `Size`, the largest fitting one if none were big enough, or the
         * first choice if none fit
         */
        @JvmStatic
        private fun chooseOptimalSize(
                choices: Array<Size>,
                textureViewWidth: Int,
                textureViewHeight: Int,
                maxWidth: Int,
                maxHeight: Int
        ): Size {
            // Collect the supported resolution that are at least as big as the preview Surface
            val bigEnough = arrayListOf<Size>()
            // Collect the supported resolutions that are smaller than the preview Surface
            val notBigEnough = arrayListOf<Size>()
            // Sizes larger than the maximum on either axis are dropped entirely. The rest are
            // split by whether they cover the texture view.
            choices.forEach {
                if (it.width <= maxWidth && it.height <= maxHeight) {
                    if (it.width >= textureViewWidth && it.height >= textureViewHeight) {
                        bigEnough.add(it)
                    } else {
                        notBigEnough.add(it)
                    }
                }
            }

            return when {
                // For example, with choices 1920x1080, 1280x720 and 640x480, a 1000x700 request
                // and a 1280x720 max: 1920x1080 is dropped and 1280x720 is the smallest big-enough
                // size. If every size were too small, the largest by area would be used.
                bigEnough.size > 0 -> Collections.min(bigEnough, CompareSizesByArea())
                notBigEnough.size > 0 -> Collections.max(notBigEnough, CompareSizesByArea())
                else -> {
                    LanvarioLog.logError(TAG, "Couldn't find any suitable preview size")
                    // This is reached only when every choice exceeds the maximum. The caller
                    // returns early on an empty size array, so choices[0] exists.
                    choices[0]
                }
            }
        }

        /**
         * Returns the highest fps range whose upper bound is at most [MAX_FPS], otherwise the
         * range with the lowest upper bound above it
         */
        @JvmStatic
        private fun chooseOptimalFpsRange(ranges: List<Range<Int>>): Range<Int>? {
            fun Range<Int>.between(min: Int, max: Int) =
                upper in min..max

            // Ranges are sorted by upper bound, highest first, and ties put the higher lower bound
            // first. Then the first range with upper <= MAX_FPS wins. For example, [7,60],
            // [15,30], [30,30] gives [30,30]. With only [60,60] and [120,120], the fallback picks
            // the lowest upper bound above MAX_FPS, which is [60,60]. An empty list returns null.
            return ranges
                .sortedWith(Comparator<Range<Int>> { first, second ->
                    if (first.upper == second.upper) {
                        // On equal upper bounds the narrower range wins, so [30,30] is chosen over
                        // [15,30].
                        second.lower.compareTo(first.lower)
                    } else {
                        second.upper.compareTo(first.upper)
                    }
                })
                .filter { it.upper <= MAX_FPS }
                .firstOrNull()
                ?: ranges
                    .sortedBy { it.upper }
                    .filter { it.between(MAX_FPS + 1, Int.MAX_VALUE) }
                    .firstOrNull()
        }
    }
}
