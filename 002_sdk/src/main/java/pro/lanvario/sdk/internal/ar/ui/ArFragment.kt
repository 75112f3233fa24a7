/*
 * Hosts the AR scene inside the SDK's layout and turns view-model streams into ARCore session
 * configuration, anchors and scene nodes. It reports camera, trackable and anchor state back to
 * the view model as each frame renders. Scanning requests and anchor requests are kept in maps
 * that together decide the session-wide settings: the augmented image database and the
 * plane-finding bitmask are only cleared or rebuilt from whatever is still active. Each rendered
 * frame is also pushed into a conflated channel while a video capturer exists; the capturer is
 * created once a remote-active value and a camera config have both been emitted. Streemshot
 * revisions are made by copying the view's pixels into a rotated JPEG.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.math.MathUtils
import androidx.lifecycle.lifecycleScope
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Config.PlaneFindingMode
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.ByteArrayOutputStream
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.reflect.KClass
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get as koinGet
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import pro.lanvario.ar.sceneform.AnchorNode
import pro.lanvario.ar.sceneform.FrameTime
import pro.lanvario.ar.sceneform.HitTestResult
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.NodeParent
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.commons.model.proto.Pose as PlatformPose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.FeatureChecks
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.nodes.ArrowNode
import pro.lanvario.sdk.internal.ar.nodes.BaseNode
import pro.lanvario.sdk.internal.ar.nodes.Image2dNode
import pro.lanvario.sdk.internal.ar.nodes.MeasureNode
import pro.lanvario.sdk.internal.ar.nodes.Model3dNode
import pro.lanvario.sdk.internal.ar.nodes.Movie2dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.nodes.PickListNode
import pro.lanvario.sdk.internal.ar.nodes.TextNode
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.add
import pro.lanvario.sdk.internal.extensions.filterIsInstance
import pro.lanvario.sdk.internal.extensions.position
import pro.lanvario.sdk.internal.extensions.subscribeWhileActive
import pro.lanvario.sdk.internal.extensions.toAnchorTrackingStatus
import pro.lanvario.sdk.internal.extensions.toPlaneFindingMode
import pro.lanvario.sdk.internal.extensions.toPlatformPose
import pro.lanvario.sdk.internal.extensions.toPlatformTrackable
import pro.lanvario.sdk.internal.extensions.toPose
import pro.lanvario.sdk.internal.extensions.toTrackableStatus
import pro.lanvario.sdk.internal.extensions.toTrackableType
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ArTrackingUpdate
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.sdk.internal.model.TapEvent
import pro.lanvario.sdk.internal.model.TrackableId
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.tool.ToolDelegate
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.calculateCameraFrameUpSide
import pro.lanvario.sdk.internal.util.createPlatformTrackableId
import pro.lanvario.sdk.internal.util.isEmulator
import pro.lanvario.sdk.internal.util.lanvarioFileInputStream
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * Also acts as tap listener for catalog nodes and as a Koin component for injection; the API level
 * requirement matches its use of PixelCopy and picture-in-picture callbacks.
 */
@RequiresApi(Build.VERSION_CODES.N)
class ArFragment : pro.lanvario.ar.sceneform.ux.ArFragment(), Node.OnTapListener, LanvarioKoinComponent {
    companion object {
        internal val TAG: String = ArFragment::class.java.simpleName

        const val OFFSET_NODE_SCALE = 0.5f

        private const val SHOW_NODE_ORIGIN = false

        private const val EDITOR_MODE = false
    }

    /**
     * Holds the Sceneform support check and the 2D-marker image loading chains; it is only
     * disposed in onDestroy, so these outlive view recreation and stop/start cycles.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Assigned in onCreate before super.onCreate, so any earlier access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: ArViewModel

    /**
     * Built from the same arguments and saved state as viewModel.
     */
    internal lateinit var toolViewModel: ToolViewModel

    /**
     * Scene node per anchor id; filled by addAnchorToScene and emptied per id by cleanupAnchor,
     * and searched by value in updateAnchorsForFrame to map an ARCore anchor back to its id.
     */
    private val anchorNodeMap: MutableMap<AnchorId, AnchorNode> = mutableMapOf()

    // Lookup maps for tracked elements and associated requests
    private val trackableMap = mutableMapOf<TrackableId, Trackable>()
    /**
     * Reverse lookup that keeps one generated id per ARCore trackable, so a plane or image seen on
     * many frames or tapped repeatedly is always reported under the same id.
     */
    private val trackableToIdMap = mutableMapOf<Trackable, TrackableId>()
    /**
     * Keyed by request id; a repeated request id is ignored, entries are walked every frame by
     * updateTrackables, and their types decide whether session-wide tracking settings may be
     * cleared.
     */
    private val activeScanningRequests = mutableMapOf<String, TrackableDefinition>()
    /**
     * Anchor id to the id of the trackable it was requested on. The entry is recorded before the
     * anchor is created, so it stays even when creation fails, and only removeAnchor takes it out.
     */
    private val activeAnchorRequests = mutableMapOf<AnchorId, TrackableId>()

    /**
     * Latest focal point node created by a scene update; the offscreen indicator is positioned
     * against it.
     */
    private var focalPointNode: Node? = null

    // Points towards the focal point while it is not visible on screen
    private var offscreenIndicator: View? = null

    /**
     * Optional hook called when element groups and focal points are created; every call site uses
     * a safe call, so nothing happens while it is null.
     */
    private var arEditor: ArEditor? = null

    internal var toolDelegate: ToolDelegate? = null

    // Created once a camera config and the remote Lanvario state are both available
    internal var videoCapturer: VideoCapturer? = null

    // Stores config value for creating video capturer when remote Lanvario begins
    private val cameraConfig: BehaviorSubject<CameraConfig> = BehaviorSubject.create()

    /**
     * Resolved on first use, which needs the fragment attached to an activity; the safe cast
     * yields null instead of throwing, and orientation updates are then ignored.
     */
    private val cameraManager: CameraManager? by lazy {
        requireActivity().getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }

    /**
     * Side of the camera frame that is currently up; recomputed on each orientation update and
     * used to pick the rotation of streemshot images, where LEFT means no rotation.
     */
    var imageUpside: CameraFrame.FrameSide = CameraFrame.FrameSide.LEFT

    /**
     * Overwritten by every alwaysSendFramesUpright emission subscribed in onResume.
     */
    var alwaysSendFramesUpright = true

    /**
     * Holds only the most recent request from the view model; a newer one replaces an older one.
     */
    var pendingStreemshotRequest: TypedWallItem<WallItem, WallItem.StreemshotRequest>? = null

    // Only the most recent frame is kept for the capturer
    val frameChannel = Channel<Frame>(Channel.CONFLATED)

    /**
     * Counts only frames handed to a capturer. It wraps to 0 after 65534, as the frame number is
     * taken modulo 65535.
     */
    internal var currentFrameNumber: UShort = 0u

    /**
     * Resolved lazily through Koin on first access.
     */
    internal val imageUtil: ImageUtil by inject()

    /**
     * Registers the frame processing loop at construction; launchWhenStarted keeps its body from
     * running until the lifecycle reaches STARTED.
     */
    init {
        initFrameChannelProcessing()
    }

    /**
     * Only a failed Sceneform check is acted on, by logging; success needs no further work.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        koinGet<FeatureChecks>()
            .checkSceneform()
            .subscribeBy(
                onSuccess = {
                    // No action required
                },
                onError = {
                    LanvarioLog.logError(TAG, "Error checking Sceneform support", it)
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Both view models are assigned before super.onCreate runs, so they are already set when the
     * base fragment's creation proceeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = getViewModel { parametersOf(arguments, savedInstanceState) }

        toolViewModel = getViewModel { parametersOf(arguments, savedInstanceState) }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The SDK's own layout is the returned root; the base fragment's AR view is nested inside
        // it.
        val rootView = inflater.inflate(R.layout.ar_fragment, container, false)

        // The non-null assertion makes a layout without this container fail immediately instead of
        // later.
        val arFragmentContainer = rootView.findViewById<ViewGroup>(R.id.arFragmentRoot)!!

        offscreenIndicator = rootView.findViewById(R.id.offscreenIndicatorView)

        // Passing the container lets the base fragment inflate its view with the container's
        // layout parameters.
        val arView =
            super.onCreateView(inflater, arFragmentContainer, savedInstanceState)

        // Index 0 places the AR view first among the container's children, so it is drawn beneath
        // the views declared in the layout.
        arFragmentContainer.addView(arView, 0)

        return rootView
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Disable plane discovery animation
        planeDiscoveryController.hide()
        // Clearing the instruction view keeps the hint from being shown again by the base
        // controller.
        planeDiscoveryController.setInstructionView(null)

        // Hide the plane renderer
        arSceneView.planeRenderer.isEnabled = false

        // Add anchor for camera
        val cameraAnchor = Node().apply {
            // Scene update paths starting with this name are resolved against this node by
            // findNodeParent, and onDestroyView finds it by the same name to detach it.
            name = ArController.ON_CAMERA_ANCHOR_ID.value
        }
        val camera = arSceneView
            .scene
            .camera

        // As a child of the scene camera, the node and anything attached to it move with the
        // camera.
        camera.addChild(cameraAnchor)

        // Process every rendered frame
        arSceneView
            .scene
            .addOnUpdateListener { frameTime ->
                lifecycleScope.launch {
                    // Each update starts a coroutine because onUpdateFrame suspends on the channel
                    // send; with a conflated channel that send never waits.
                    onUpdateFrame(frameTime)
                }
            }

        // Hide the base fragment's hold button and reticle
        requireView()
            .findViewById<Button>(R.id.holdButton)!!
            .visibility = View.GONE

        // The non-null assertion fails fast if the base layout lacks the reticle.
        requireView()
            .findViewById<AppCompatImageView>(R.id.reticle)!!
            .visibility = View.GONE

        // Tied to viewLifecycleOwner so the subscription follows the view rather than the
        // fragment; errors are logged and also forwarded to the view model as a RuntimeException.
        viewModel
            .showToolView
            .uiSubscribe(
                viewLifecycleOwner,
                onError = {
                    LanvarioLog.logError(
                        TAG,
                        "Error with showToolView update",
                        it
                    )
                    viewModel.onException(
                        RuntimeException(
                            "Error with showToolView update",
                            it
                        )
                    )
                },
                onNext = {
                    handleShowToolView(it)
                }
            )
    }

    /**
     * These subscriptions use the fragment itself as owner rather than the view lifecycle.
     */
    override fun onStart() {
        super.onStart()

        // The sensor orientation comes from the characteristics of the camera the session
        // currently uses; if the session, its camera id, the manager or the characteristic is
        // missing, the update returns early and imageUpside keeps its previous value.
        viewModel
            .orientationValue
            .uiSubscribe(
                this,
                onError = OrientationUpdateErrorHandler,
                onNext = { orientation ->
                    val sensorOrientation = arSceneView.session?.cameraConfig?.cameraId
                        ?.let { cameraId -> cameraManager?.getCameraCharacteristics(cameraId) }
                        ?.get(CameraCharacteristics.SENSOR_ORIENTATION)
                        ?: return@uiSubscribe

                    imageUpside = calculateCameraFrameUpSide(
                        orientation = orientation,
                        cameraSensorOrientation = sensorOrientation,
                        cameraSubject = WallItem.VideoTrack.CameraSubject.WORLD
                    )
                }
            )

        // Emits once both streams have a value and again on each later value of either; the
        // remote-active value itself is discarded, so every emission leads to a new capturer for
        // the latest config.
        Observables.combineLatest(
            viewModel.remoteLanvarioActive,
            cameraConfig
        )
            .uiSubscribe(
                this,
                onError = RemoteLanvarioStateErrorHandler,
                onNext = { (_, configValue) ->
                    createVideoCapturerAndPublishTracks(configValue)
                }
            )
    }

    /**
     * Sampled before super.onResume so it records whether a session existed before the base
     * fragment resumed; only the first resume with a new session then publishes its camera config.
     */
    override fun onResume() {
        val isInitializingArSession = (arSceneView.session == null)

        Log.d(TAG, "Resuming ArFragment")

        super.onResume()

        arSceneView
            .session
            ?.let { session ->
                // Use the largest supported camera config within the size limits
                if (!isEmulator()) {
                    // Supported configs are sorted by size and limited to the stream bounds, and
                    // the largest one left replaces the session's config; emulators keep the
                    // default.
                    session.getSupportedCameraConfigs(
                        CameraConfigFilter(session)
                    )
                        ?.let {
                            sortDefaultCameraConfigsHighToLow(
                                cameraConfigList = it
                            )
                        }
                        ?.let {
                            updateArSessionCameraConfig(
                                cameraConfigList = it,
                                session = session
                            )
                        }
                }

                // Emitted after the config change above, so subscribers receive the config the
                // session actually uses.
                if (isInitializingArSession) {
                    cameraConfig.onNext(session.cameraConfig)
                }

                // Tracking, scene, arrow tap and arrow drag streams are subscribed only when a
                // session exists; without one just an error is logged.
                viewModel
                    .trackingUpdates
                    .uiSubscribe(this@ArFragment,
                        onError = TrackingUpdateErrorLogger,
                        onNext = { update ->
                            handleTrackingUpdate(update)
                        }
                )

                viewModel
                    .sceneUpdates
                    .uiSubscribe(
                        this@ArFragment,
                        onError = SceneUpdatesErrorLogger,
                        onNext = { operation ->
                            handleSceneUpdate(operation)
                        }
                    )

                viewModel
                    .arrowTapEvents
                    .uiSubscribe(
                        this@ArFragment,
                        onError = ArrowTapErrorHandler,
                        onNext = { motionEvent ->
                            handleArrowTapEvent(motionEvent)
                        }
                    )

                viewModel
                    .arrowMotionEvents
                    .uiSubscribe(
                        this@ArFragment,
                        onError = ArrowDragErrorLogger,
                        onNext = { motionEvent ->
                            handleArrowMotionEvent(motionEvent)
                        }
                    )
            }
            ?: LanvarioLog.logError(TAG, "Unable to access Sceneform session.")

        // Set up the tools, and stop listening, once the tool view has been measured
        val toolView = requireView().findViewById<FrameLayout>(R.id.toolView)!!
        toolView.viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredLayoutListener(toolView, this))

        // The stored request is consumed elsewhere; this only keeps the most recent one.
        viewModel.streemshotRequest
            .uiSubscribe(
                this,
                onError = {
                    LanvarioLog.logError(
                        TAG,
                        "Error subscribing to streemshot requests",
                        it
                    )
                    viewModel.onException(
                        RuntimeException(
                            "Error subscribing to streemshot requests",
                            it
                        )
                    )
                },
                onNext = { streemshotRequest ->
                    pendingStreemshotRequest = streemshotRequest
                }
            )

        // A failing capability stream goes to its own handler and leaves the last value in place.
        viewModel
            .alwaysSendFramesUpright
            .uiSubscribe(
                this@ArFragment,
                onError = RemoteCapabilitiesErrorHandler,
                onNext = {
                    alwaysSendFramesUpright = it
                }
            )
    }

    /**
     * Runs after super.onPause, so the scene is resumed again regardless of what the base fragment
     * paused.
     */
    override fun onPause() {
        super.onPause()

        // Keep the AR scene running while in picture-in-picture mode
        if (requireActivity()
                .isInPictureInPictureMode
        ) {
            arSceneView.resume()
        }
    }

    /**
     * Tracks are unpublished and the capturer dropped before super.onStop; with videoCapturer
     * null, onUpdateFrame stops sending frames until combineLatest in onStart emits again.
     */
    override fun onStop() {
        viewModel.unpublishTracks()

        videoCapturer = null

        super.onStop()
    }

    /**
     * Forwards the system mode change so the view model can react to it.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        viewModel.onSystemPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    /**
     * Forwards session availability errors to the view model's general exception handling.
     */
    protected fun handleSessionException(sessionException: UnavailableException) {
        viewModel.onException(sessionException)
    }

    /**
     * The safe call tolerates a layout without the tool view, though requireView still throws if
     * no view exists.
     */
    private fun handleShowToolView(showToolView: Boolean) {
        requireView()
            .findViewById<FrameLayout>(R.id.toolView)
            ?.visibility = if (showToolView) View.VISIBLE else View.GONE
    }

    /**
     * When a capturer already exists its tracks are unpublished first, so tracks for a replaced
     * config are not left published alongside the new ones.
     */
    private fun createVideoCapturerAndPublishTracks(cameraConfig: CameraConfig) {
        if (videoCapturer != null) {
            // Reverse anything done so far with resources for a config that is no longer used
            viewModel.unpublishTracks()
        }

        // The capturer is taken from the room Koin scope with the camera config as parameter, and
        // its tracks are published right away.
        videoCapturer = getKoin().getScope(Scope.ROOM.name)
            .get<VideoCapturer> { parametersOf(cameraConfig) }
            .also { itCapturer ->
                viewModel.publishTracks(itCapturer)
            }
    }

    /**
     * Catching every Throwable logs a failing update and keeps it from propagating out of the
     * stream's onNext.
     */
    private fun handleTrackingUpdate(update: ArTrackingUpdate) {
        try {
            when (update) {
                is ArTrackingUpdate.StartScanning -> startScanning(update)
                is ArTrackingUpdate.StopScanning -> stopScanning(update)
                is ArTrackingUpdate.AddAnchor -> addAnchor(update)
                is ArTrackingUpdate.RemoveAnchor -> removeAnchor(update)
                is ArTrackingUpdate.UpdateAnchor -> updateAnchor(update)
            }
        } catch (ex: Throwable) {
            LanvarioLog.logError(
                TAG,
                "Error handling tracking update",
                ex
            )
        }
    }

    /**
     * Passes the scene along with the event so the view model can work with the tap against it.
     */
    private fun handleArrowTapEvent(arrowTapEvent: MotionEvent) = viewModel.sendArrowTapEvent(
        tapEvent = arrowTapEvent,
        scene = arSceneView.scene
    )

    /**
     * Passes the scene along with each drag event in the same way as taps.
     */
    private fun handleArrowMotionEvent(arrowMotionEvent: MotionEvent) = viewModel.sendArrowMotionEvent(
        event = arrowMotionEvent,
        scene = arSceneView.scene
    )

    /**
     * Records the request before configuring it, so later session cleanup sees it as active;
     * failure paths in the configure methods must remove it again.
     */
    private fun startScanning(newRequest: ArTrackingUpdate.StartScanning) {
        val requestId = newRequest.requestId
        val trackableDefinition = newRequest.trackableDefinition

        // A repeated request id leaves the existing entry and configuration unchanged.
        if (activeScanningRequests.containsKey(newRequest.requestId)) {
            // Do nothing if request is already being tracked
        } else {
            activeScanningRequests[requestId] = trackableDefinition

            // Each definition type chooses its own setup: 2D markers load an image, planes change
            // plane finding, and feature points or static definitions need no setup.
            when (trackableDefinition.type) {
                is TrackableDefinition.Type.Marker2d -> {
                    configureMarker2dTracking(newRequest)
                }
                is TrackableDefinition.Type.Marker3d -> {
                    configureMarker3dTracking(newRequest)
                }
                is TrackableDefinition.Type.Plane -> {
                    configurePlaneTracking(newRequest)
                }
                is TrackableDefinition.Type.FeaturePoint, is TrackableDefinition.Type.Static -> {
                    // Fulfill immediately, no additional config or logic required
                    viewModel.fulfillScanningRequest(
                        requestId = requestId
                    )
                }
                // The type is null when the definition carries none; the request is then reported
                // as ERROR.
                null -> {
                    LanvarioLog.logWarn(
                        TAG,
                        "Scanning for request $requestId could not be completed, Type ${trackableDefinition.type} not recognized"
                    )

                    viewModel.fulfillScanningRequest(
                        requestId = requestId,
                        status = TrackableScanningStatus.ERROR
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * The request is removed before cleanup so that cleanup no longer counts it as using the image
     * database or a plane-finding mode; an unknown id gives a null definition, so only the status
     * is removed.
     */
    private fun stopScanning(removeRequest: ArTrackingUpdate.StopScanning) {
        val requestId = removeRequest.requestId
        val trackableDefinition = activeScanningRequests[requestId]

        activeScanningRequests.remove(requestId)

        cleanupTrackingConfiguration(trackableDefinition)

        viewModel.removeScanningStatus(requestId)
    }

    /**
     * Ignores an anchor id that is already requested. A trackable id not found in trackableMap
     * leaves trackable null, which is not STOPPED, so marker and plane anchors then fail in
     * addAnchorNodeForTrackable instead.
     */
    private fun addAnchor(newAnchor: ArTrackingUpdate.AddAnchor) {
        val anchorId = newAnchor.anchorId

        if (!activeAnchorRequests.containsKey(anchorId)) {
            // Store references to requested anchor and the anchor's associated tracked element
            activeAnchorRequests[anchorId] = newAnchor.trackableId

            val trackable = trackableMap[newAnchor.trackableId]

            if (trackable?.trackingState == TrackingState.STOPPED) {
                LanvarioLog.logWarn(
                    TAG,
                    "Could not add anchor '${anchorId}' because associated trackable's state is stopped"
                )
                viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
                return
            }

            newAnchor.pose?.run {
                val anchorType = newAnchor.trackableId.type

                // An existing node for the id is kept and the request is not reported again.
                if (anchorNodeMap.containsKey(anchorId)) {
                    LanvarioLog.logWarn(
                        TAG,
                        "Attempting to add anchor '${anchorId}' but it already exists in the node map")

                    return
                }

                Log.d(
                    TAG,
                    "Handling new anchor request... anchor: $anchorType, id: $anchorId"
                )

                // Marker and plane anchors are created on their ARCore trackable so they follow
                // it; static and feature-point anchors are created on the session at the given
                // pose.
                when (anchorType) {
                    is TrackableType.MARKER_2D, is TrackableType.PLANE -> addAnchorNodeForTrackable(
                        anchorId = anchorId,
                        trackable = trackable,
                        pose = this.toPose()
                    )
                    is TrackableType.STATIC, is TrackableType.FEATURE_POINT -> addAnchorNodeForPose(
                        pose = this.toPose(),
                        anchorId = anchorId
                    )
                    is TrackableType.MARKER_3D, is TrackableType.MESH -> {
                        LanvarioLog.logWarn(
                            TAG,
                            "Anchor could not be added because $anchorType type anchors not supported yet"
                        )

                        viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
                    }
                    else -> {}
                }
            }
                ?: run {
                    LanvarioLog.logWarn(
                        TAG,
                        "Could not add anchor '${anchorId}' because requested pose is null"
                    )

                    viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
                }
        }
    }

    /**
     * The trackable type is read before the request entry is removed, and the entry is removed
     * before cleanup, so cleanup rebuilds settings only from the anchors and scans still active.
     */
    private fun removeAnchor(anchor: ArTrackingUpdate.RemoveAnchor) {
        val anchorId = anchor.anchorId

        // Type of the tracked element the anchor was attached to, if any
        val trackable = activeAnchorRequests[anchorId]?.type

        Log.i(TAG, "Cleaning up anchor: ${anchorId.value}")

        cleanupAnchor(anchorId)

        activeAnchorRequests.remove(anchorId)

        cleanupTrackingConfiguration(trackable)

        viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.STOPPED)
    }

    /**
     * An id with no node does nothing; otherwise the node leaves the scene and its ARCore anchor
     * is detached.
     */
    private fun cleanupAnchor(anchorId: AnchorId) {
        anchorNodeMap.remove(anchorId)?.let {
            // Disconnect the anchor from the scene.
            it.setParent(null)

            // Dispose of the ARCore anchor
            it.anchor?.detach()
        }
    }

    /**
     * Replaces the anchor rather than moving it: the old node's children are moved onto a newly
     * created anchor node at the new pose.
     */
    private fun updateAnchor(anchor: ArTrackingUpdate.UpdateAnchor) {
        val anchorId = anchor.anchorId
        val trackable = trackableMap[anchor.trackableId]
        anchor.pose?.run {
            // Preemptively grab child nodes if available to reattach to new Anchor when it updates
            val existingSceneNode = anchorNodeMap[anchorId]

            // The old node was captured above, so its children are still reachable after it is
            // detached here.
            cleanupAnchor(anchorId)

            val anchorType = anchor.trackableId.type

            when (anchorType) {
                is TrackableType.MARKER_2D, is TrackableType.PLANE -> trackable?.let {
                    addAnchorNodeForTrackable(
                        anchorId = anchorId,
                        trackable = it,
                        pose = this.toPose(),
                        childrenNodes = existingSceneNode?.children?.toList() ?: emptyList()
                    )
                }
                is TrackableType.STATIC, is TrackableType.FEATURE_POINT -> addAnchorNodeForPose(
                    pose = this.toPose(),
                    anchorId = anchorId,
                    childrenNodes = existingSceneNode?.children?.toList() ?: emptyList()
                )
                is TrackableType.MARKER_3D, is TrackableType.MESH -> {
                    LanvarioLog.logWarn(
                        TAG,
                        "Anchor could not be updated because $anchorType type anchors not supported yet"
                    )

                    viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
                }
                else -> {}
            }
        }
            ?: run {
                LanvarioLog.logWarn(
                    TAG,
                    "Could not update anchor '${anchorId}' because requested pose is null"
                )

                viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            }
    }

    /**
     * Maps a definition type onto the trackable type overload; only 2D markers and planes have
     * session-wide settings to undo.
     */
    private fun cleanupTrackingConfiguration(trackableDefinition: TrackableDefinition?) {
        when (trackableDefinition?.type) {
            is TrackableDefinition.Type.Marker2d -> cleanupTrackingConfiguration(TrackableType.MARKER_2D)
            is TrackableDefinition.Type.Plane -> cleanupTrackingConfiguration(TrackableType.PLANE)
            else -> {}
        }
    }

    /**
     * Other trackable types add nothing to the session config, so there is nothing to undo for
     * them.
     */
    private fun cleanupTrackingConfiguration(trackableType: TrackableType?) {
        when (trackableType) {
            is TrackableType.MARKER_2D -> cleanupAugmentedImageDatabase()
            is TrackableType.PLANE -> cleanupPlaneFindingModes()
            else -> {}
        }
    }

    /**
     * The database is cleared only when no scanning request and no anchor still needs 2D markers;
     * for example, stopping a marker scan keeps the database while an anchor on a marker remains.
     */
    private fun cleanupAugmentedImageDatabase() {
        val isImageDatabaseInUse = activeScanningRequests.values.any {
            it.type is TrackableDefinition.Type.Marker2d
        }
                || activeAnchorRequests.values.any {
            it.type is TrackableType.MARKER_2D
        }

        if (!isImageDatabaseInUse) {
            val session = arSceneView.session ?: return

            val config = session.config ?: return

            config.augmentedImageDatabase = null

            session.configure(config)
        }
    }

    /**
     * Rebuilds the bitmask from DISABLED instead of removing one mode, so modes still needed by
     * other requests or anchors survive.
     */
    private fun cleanupPlaneFindingModes() {
        val session = arSceneView.session ?: return

        val config = session.config ?: return

        var planeFindingModeBitmask = PlaneFindingMode.DISABLED

        /*
         * Re-apply plane finding modes for any active plane scanning requests or active anchors
         * that rely on their associated tracked elements, since plane finding is configured for
         * the whole session rather than per plane.
         */
        val activePlaneDefs = activeScanningRequests.values
            .map {
                it.type
            }
            .filterIsInstance<TrackableDefinition.Type.Plane>()
            .map {
                it.value
            }

        activePlaneDefs.forEach {
            planeFindingModeBitmask = planeFindingModeBitmask.add(it.toPlaneFindingMode())
        }

        // Plane anchors whose trackable is not in trackableMap, or is not a Plane, add no mode.
        val planeAnchors = activeAnchorRequests
            .filter {
                it.value.type is TrackableType.PLANE
            }
            .map {
                trackableMap[it.value]
            }

        planeAnchors.forEach { anchor ->
            (anchor as? Plane)?.let {
                // For example, one scanning request for one plane type plus an anchor on a plane
                // of another type leaves both modes added to the bitmask.
                planeFindingModeBitmask = planeFindingModeBitmask.add(
                    it.type.toPlaneFindingMode() ?: PlaneFindingMode.DISABLED
                )
            }
        }

        config.planeFindingMode = planeFindingModeBitmask

        session.configure(config)
    }

    /**
     * A null trackable is reported as ERROR and no node is made; otherwise the ARCore anchor is
     * created on the trackable and the given children are reattached.
     */
    private fun addAnchorNodeForTrackable(
        anchorId: AnchorId,
        trackable: Trackable?,
        pose: Pose,
        childrenNodes: List<Node> = emptyList()
    ) {
        if (trackable == null) {
            LanvarioLog.logWarn(
                TAG,
                "Couldn't add anchor, associated trackable is null or not tracking"
            )

            viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)

            return
        }

        Log.i(
            TAG,
            "Adding node for ${trackable::class.java.simpleName} anchor: ${anchorId.value}, pose is: $pose"
        )

        val anchorNode = AnchorNode(
            trackable.createAnchor(pose)
        )

        childrenNodes.forEach {
            anchorNode.addChild(it)
        }

        addAnchorToScene(anchorId, anchorNode)
    }

    /**
     * Creates the anchor on the session at a world pose, applies the scale and reattaches any
     * children carried over from a previous anchor.
     */
    private fun addAnchorNodeForPose(
        pose: Pose,
        anchorId: AnchorId,
        scale: Vector3 = Vector3.one(),
        childrenNodes: List<Node> = emptyList()
    ) {
        Log.i(
            TAG,
            "Adding node for static anchor: ${anchorId.value}"
        )

        val anchorNode = AnchorNode(
            arSceneView.session?.createAnchor(
                pose
            )
        )

        anchorNode.localScale = scale

        childrenNodes.forEach {
            anchorNode.addChild(it)
        }

        addAnchorToScene(anchorId, anchorNode)
    }

    /**
     * Naming the node after the anchor id lets scene update paths start from the anchor, since
     * findNodeParent searches the scene's direct children by name; the anchor is reported NORMAL
     * once attached.
     */
    private fun addAnchorToScene(anchorId: AnchorId, anchorNode: AnchorNode) {
        anchorNodeMap[anchorId] = anchorNode

        anchorNode.name = anchorId.value

        arSceneView.scene.addChild(anchorNode)

        viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.NORMAL)
    }

    /**
     * Sorts by pixel count first, so the first config that survives the filter is the largest one
     * within the bounds.
     */
    private fun sortDefaultCameraConfigsHighToLow(cameraConfigList: List<CameraConfig>): List<CameraConfig> {
        val sortedList = cameraConfigList.toMutableList().apply {
            // Largest image size first
            sortByDescending { it.imageSize.width * it.imageSize.height }
        }.filter {
            // Keep only configs that fit within the largest supported stream size
            val defaultLongerSideSize = 1_280
            val defaultShorterSideSize = 720

            val imageHeight = it.imageSize.height
            val imageWidth = it.imageSize.width

            // Orientation decides which side is compared with 1280: 1280x720 and 640x480 pass,
            // 720x1280 passes as portrait, while 1920x1080 is dropped.
            if (imageHeight > imageWidth) {
                (imageHeight <= defaultLongerSideSize && imageWidth <= defaultShorterSideSize)
            } else {
                (imageHeight <= defaultShorterSideSize && imageWidth <= defaultLongerSideSize)
            }
        }

        return sortedList
    }

    /**
     * Only the first, largest config is applied; an empty list leaves the session unchanged and
     * logs a warning.
     */
    private fun updateArSessionCameraConfig(cameraConfigList: List<CameraConfig>, session: Session) {
        if (cameraConfigList.isNotEmpty()) {
            cameraConfigList[0].let {
                // The camera config is changed between pause and resume, as ARCore only accepts a
                // new camera config on a paused session.
                session.pause()
                session.setCameraConfig(it)
                session.resume()
            }
        } else {
            LanvarioLog.logWarn(
                tag = TAG,
                msg = "List of camera configs was empty when trying to update the ArSession."
            )
        }
    }

    /**
     * Anchor nodes and the camera anchor node are detached from the scene before the base view is
     * destroyed; entries in anchorNodeMap are kept.
     */
    override fun onDestroyView() {
        anchorNodeMap.values.forEach {
            it.setParent(null)
        }

        arSceneView.scene.camera
            .findByName(ArController.ON_CAMERA_ANCHOR_ID.value)
            ?.setParent(null)

        super.onDestroyView()
    }

    /**
     * Disposes the subscriptions held by compositeDisposable; the lifecycle-bound subscriptions
     * are not in it.
     */
    override fun onDestroy() {
        compositeDisposable.dispose()

        arEditor = null

        super.onDestroy()
    }

    /**
     * Starts from the base fragment's configuration and overrides the update, focus and
     * plane-finding settings.
     */
    override fun getSessionConfiguration(session: Session?): Config
            = super.getSessionConfiguration(session)
        .apply {
            // With LATEST_CAMERA_IMAGE, session updates return the newest camera image instead of
            // blocking until one arrives.
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            focusMode = Config.FocusMode.AUTO

            // Plane finding is enabled per scanning request
            planeFindingMode = Config.PlaneFindingMode.DISABLED
        }

    /**
     * Copies what the scene view shows into a bitmap of the view's size, rotates it to the current
     * upright side, encodes it as JPEG and hands it to the view model for upload.
     */
    fun uploadStreemshotRevision(streemshotId: String, streemshotWallItemId: String) {

        // Get a bitmap of the current Sceneform view
        val bitmap = Bitmap.createBitmap(
            arSceneView.width,
            arSceneView.height,
            Bitmap.Config.ARGB_8888
        )

        // The copy result is delivered on a background thread
        val lanvarioPixelCopier = HandlerThread("LanvarioPixelCopier").also { it.start() }

        // Each call starts its own handler thread, which is quit at the end of the callback on
        // both success and failure.
        PixelCopy.request(
            arSceneView,
            bitmap,
            { copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    // Rotate the captured image according to the current image upside
                    val writtenBitmap = when (imageUpside) {
                        // TOP up needs a 270 rotation, BOTTOM a 90 and RIGHT a 180, while LEFT is
                        // already upright.
                        CameraFrame.FrameSide.TOP -> imageUtil.rotateBitmap(bitmap, ImageUtil.Rotation.ROTATE_270)
                        CameraFrame.FrameSide.LEFT -> bitmap
                        CameraFrame.FrameSide.BOTTOM -> imageUtil.rotateBitmap(bitmap, ImageUtil.Rotation.ROTATE_90)
                        CameraFrame.FrameSide.RIGHT -> imageUtil.rotateBitmap(bitmap, ImageUtil.Rotation.ROTATE_180)
                        else -> bitmap
                    }

                    // Gets JPEG byte array from the Sceneform view bitmap
                    val baos = ByteArrayOutputStream()

                    // JPEG at quality 80 into memory; the bytes are taken before either bitmap is
                    // recycled.
                    writtenBitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        80,
                        baos
                    )

                    val bitmapByteArray = baos.toByteArray()

                    // Only a rotated copy is recycled here, since for LEFT it is the same object
                    // as the original, which is recycled right after.
                    if (writtenBitmap != bitmap) {
                        writtenBitmap.recycle()
                    }

                    bitmap.recycle()

                    viewModel
                        .uploadStreemshotRevision(
                            streemshotId = streemshotId,
                            inResponseToWallItemId = streemshotWallItemId,
                            arElements = createListOfArElements(),
                            streemshotRevision = bitmapByteArray
                        )
                } else {
                    LanvarioLog.logWarn(
                        TAG,
                        "Failed to create streemshot revision from ArSceneView."
                    )
                }

                lanvarioPixelCopier.quitSafely()
            },
            Handler(
                lanvarioPixelCopier.looper
            )
        )
    }

    private fun createListOfArElements(): List<WallItem.ARElement>? {
        return null
    }

    /**
     * Called once from the initializer; the loop itself is implemented by FrameChannelProcessing.
     */
    private fun initFrameChannelProcessing() {
        // Hand frames to the video capturer while the fragment is started
        lifecycleScope.launchWhenStarted {
            // The loop is suspended whenever the fragment is below STARTED.
            with(FrameChannelProcessing(this@ArFragment)) { processFrames() }
        }
    }

    /**
     * Runs on the image capture thread of [FrameChannelProcessing]: sends the frame info, fulfils a
     * pending streemshot request and hands the image to the video capturer.
     */
    internal suspend fun handleArCoreFrame(
        frame: Frame,
        cameraImage: Image,
        frameNumber: Int,
        cameraDimensions: Size,
        cameraIntrinsics: CameraIntrinsics,
        pose: PlatformPose,
        cameraFrameInfo: CameraFrame
    ) = coroutineScope {
        // The cast requires this to run on an executor-backed dispatcher, which is then handed to
        // FrameCapture for its work.
        val imageCaptureContext = coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher
        // Awaiting the result inside coroutineScope makes this function return only once the frame
        // has been processed.
        with(
            FrameCapture(
                cameraFrameInfo, cameraDimensions, cameraImage, pose, cameraIntrinsics, frameNumber, frame,
                imageCaptureContext, this@ArFragment
            )
        ) { process() }.await()
    }

    /**
     * Called from the scene update coroutine for every rendered frame, before the camera status is
     * reported.
     */
    suspend fun onUpdateFrame(frameTime: FrameTime) {
        val frame = arSceneView.arFrame
        val camera = frame?.camera
        val cameraTrackingState = camera?.trackingState

        // Frames are sent only while a capturer exists; the conflated channel replaces a frame not
        // yet taken, so sending never waits.
        videoCapturer?.let {
            if (frame != null) {
                frameChannel.send(frame)
            }
        }

        // A non-null tracking state implies a non-null camera and frame, which is why the frame
        // assertions below hold.
        when (cameraTrackingState) {
            // Only while tracking are anchors refreshed and the offscreen indicator placed.
            TrackingState.TRACKING -> {
                viewModel.updateCameraStatus(CameraTrackingStatus.NORMAL)

                updateTrackables(frame!!)

                updateAnchorsForFrame(frame)

                updateOffscreenIndicator()
            }
            // Paused tracking reports its failure reason and still updates trackables, but anchors
            // are left as they are.
            TrackingState.PAUSED -> {
                val reason = frame!!.camera.trackingFailureReason

                viewModel.updateCameraStatus(CameraTrackingStatus.PAUSED, reason)

                updateTrackables(frame)
            }
            // A null state means there was no frame or camera this update, so trackables are
            // updated only when a frame exists.
            TrackingState.STOPPED, null -> {
                viewModel.updateCameraStatus(CameraTrackingStatus.STOPPED)

                if (frame != null) {
                    updateTrackables(frame)
                }
            }
        }
    }

    /**
     * Walks every active scanning request on each frame, so two feature-point requests send the
     * point cloud twice per frame.
     */
    private fun updateTrackables(frame: Frame) {
        activeScanningRequests.forEach { (_, trackableDefinition) ->
            when (trackableDefinition.type) {
                is TrackableDefinition.Type.Marker2d -> {
                    // An augmented image matches when its name equals the marker file, the same
                    // name used when the image was added to the database.
                    updateTrackablesForFrame(
                        frame = frame,
                        trackableClass = AugmentedImage::class,
                        trackableDefinition = trackableDefinition
                    ) { it.name == trackableDefinition.marker2d?.file }
                }
                is TrackableDefinition.Type.Marker3d, is TrackableDefinition.Type.Mesh -> {
                    Log.v(TAG, "Attempted to update unsupported trackable type ${trackableDefinition.type}")
                }
                is TrackableDefinition.Type.Plane -> {
                    updateTrackablesForFrame(
                        frame = frame,
                        trackableClass = Plane::class,
                        trackableDefinition = trackableDefinition
                    ) { true }
                }
                is TrackableDefinition.Type.FeaturePoint -> {
                    // The point cloud is closed by use once it has been sent with the current
                    // camera pose.
                    frame.acquirePointCloud()
                        .use {
                            val pose = frame.camera.pose

                            viewModel.sendFeaturePoints(
                                pointCloud = it,
                                cameraPose = pose.toPlatformPose()
                            )
                        }
                }
                else -> {}
            }
        }
    }

    /**
     * Only trackables updated on this frame are considered. Ids come from trackableToIdMap, so a
     * trackable keeps its id across frames, and trackableMap is keyed by the platform id plus the
     * type.
     */
    private fun <T : Trackable> updateTrackablesForFrame(
        frame: Frame,
        trackableClass: KClass<T>,
        trackableDefinition: TrackableDefinition,
        trackableMatcher: (T) -> Boolean
    ) {
        // A definition type that has no trackable type sends nothing.
        trackableDefinition.type?.toTrackableType()?.let { trackableType ->
            frame.getUpdatedTrackables(
                trackableClass.java
            )
                .filter(trackableMatcher)
                .forEach { trackable ->
                    val trackableId = trackableToIdMap.getOrPut(trackable) {
                        createPlatformTrackableId(trackableType)
                    }

                    trackable.toPlatformTrackable(trackableId)?.let {
                        trackableMap[TrackableId(it.id, trackableType)] = trackable

                        viewModel.sendTrackable(
                            trackable = it,
                            trackableDefinition = trackableDefinition,
                            trackableStatus = trackable.trackingState.toTrackableStatus()
                        )
                    }
                        ?: run {
                            Log.v(
                                TAG,
                                "Could not send updates for trackable $trackable because toPlatformTrackable not implemented for $trackableClass"
                            )

                            // This return leaves updateTrackablesForFrame itself, so any remaining
                            // trackables of this class are not sent on this frame.
                            return
                        }
                }
        }
    }

    /**
     * Only anchors that ARCore updated on this frame, that still have a node and whose request is
     * active have their status and pose sent.
     */
    private fun updateAnchorsForFrame(frame: Frame) {
        val anchors = frame.updatedAnchors

        val anchorIds = activeAnchorRequests.keys

        if (anchors.isNotEmpty()) {
            Log.v(TAG, "Updated anchor count: ${anchors.size}")
        }

        // Update anchor status and send new anchor pose to mobile client
        anchors.forEach { itAnchor ->
            val anchorEntry = anchorNodeMap.entries.find { itEntry ->
                itEntry.value.anchor == itAnchor
            }
            val anchorId = anchorEntry?.key

            if (anchorId != null &&
                anchorIds.contains(anchorId)
            ) {
                viewModel.updateAnchorStatus(anchorId, itAnchor.trackingState.toAnchorTrackingStatus())
                viewModel.sendAnchor(
                    pro.lanvario.commons.model.proto.room.ar.Anchor(anchorId.value, itAnchor.pose.toPlatformPose())
                )
            }
        }
    }

    // Add the requested 2D marker image to the session's augmented image database
    private fun configureMarker2dTracking(scanningRequest: ArTrackingUpdate.StartScanning) {
        // The database is read from the config at call time; the image is added to it, or to a new
        // database when the session has none.
        val trackableDefinition = scanningRequest.trackableDefinition

        val imageRef = trackableDefinition.marker2d ?: return

        val session = arSceneView.session ?: return

        val config = session.config ?: return

        val db = config.augmentedImageDatabase

        val requestId = scanningRequest.requestId

        // The file is opened on the io scheduler, decoded on computation and applied on the main
        // thread, where the session is configured again.
        Single.just(imageRef.file)
            .observeOn(Schedulers.io())
            .flatMap { file ->
                lanvarioFileInputStream(requireContext(), file)
            }
            .observeOn(Schedulers.computation())
            .map { input ->
                input.use { BitmapFactory.decodeStream(it) }
            }
            .map { bitmap ->
                (db ?: AugmentedImageDatabase(session)).apply {
                    // The file name doubles as the image name, which updateTrackables later
                    // matches against.
                    addImage(imageRef.file, bitmap)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { itNewDb ->
                    session.config?.apply {
                        augmentedImageDatabase = itNewDb
                        session.configure(this)
                    }

                    viewModel.fulfillScanningRequest(requestId = requestId)

                    Log.i(TAG, "Configured 2D marker scanning... file: ${imageRef.file}")
                },
                onError = {
                    LanvarioLog.logError(TAG, "Error preparing 2d marker image", it)

                    activeScanningRequests.remove(requestId)

                    cleanupTrackingConfiguration(trackableDefinition)

                    viewModel.fulfillScanningRequest(
                        requestId = requestId,
                        status = TrackableScanningStatus.ERROR
                    )
                }
            )
            .addTo(compositeDisposable)
    }

    // 3D markers are not supported, so the request is reported as failed
    private fun configureMarker3dTracking(scanningRequest: ArTrackingUpdate.StartScanning) {
        viewModel.fulfillScanningRequest(
            requestId = scanningRequest.requestId,
            status = TrackableScanningStatus.ERROR
        )

        LanvarioLog.logWarn(
            TAG,
            "Could not configure tracking for scanning request as 3d Marker type is not yet supported"
        )
    }

    // Enable plane finding for the requested plane type and report tapped planes
    private fun configurePlaneTracking(scanningRequest: ArTrackingUpdate.StartScanning) {
        // No plane definition, or one that maps to DISABLED, returns without fulfilling the
        // request.
        val trackableDefinition = scanningRequest.trackableDefinition

        val planeDefinition = trackableDefinition.plane ?: return
        val planeFindingModeForRequest = planeDefinition.toPlaneFindingMode()
        if (planeFindingModeForRequest == PlaneFindingMode.DISABLED) {
            return
        }
        // The requested mode is added to the session's current bitmask, so modes enabled by
        // earlier requests stay on.
        arSceneView.session
            ?.run {
                val config = this.config
                var planeFindingBitmask = config.planeFindingMode
                // Add plane finding mode enabled on tap to bitmask to support multiple modes
                config.planeFindingMode = planeFindingBitmask.add(planeFindingModeForRequest)
                this.configure(config)
            }

        // listen to tap after arSession configuration is set
        setOnTapArPlaneListener { hit, plane, _ ->
            // update trackable map & trackable to id
            val trackableId =
                trackableToIdMap.getOrPut(plane) {
                    // A tapped plane gets the same id it was reported with in
                    // updateTrackablesForFrame, and recording it in trackableMap lets anchors
                    // requested on it find the plane.
                    createPlatformTrackableId(TrackableType.PLANE)
                }

            trackableMap[trackableId] = plane

            viewModel.planeTapped(
                TapEvent(plane.toPlatformTrackable(trackableId), hit.hitPose.toPlatformPose())
            )
        }

        // The request is reported fulfilled once plane finding is enabled, without waiting for a
        // plane to be found.
        viewModel.fulfillScanningRequest(requestId = scanningRequest.requestId)
    }

    /**
     * Adding creates the node by type, names it, subscribes its presentations and then attaches it
     * under its parent path; removal looks the node up by name under that path.
     */
    private fun handleSceneUpdate(operation: ArNodeOperation) {
        Log.d(TAG, "handleSceneUpdate: $operation")

        when (operation) {
            is ArNodeOperation.AddNode -> {
                val node = when (operation.type) {
                    ArNodeType.ELEMENT_GROUP -> createElementGroupNode()
                    ArNodeType.FOCAL_POINT -> createFocalPointNode()
                    ArNodeType.CATALOG -> createCatalogItemNode(operation)
                }

                // The name is set before attaching so later paths and removals can find the node
                // by it.
                node.name = operation.name

                applyPresentationsToNode(operation.presentations, node)

                addNodeToParent(node, operation.parent)
            }
            is ArNodeOperation.RemoveNode -> {
                removeNodeFromParent(operation.name, operation.parent)
            }
        }
    }

    /**
     * Element groups are plain nodes, given to the optional editor hook when present.
     */
    private fun createElementGroupNode(): Node {
        val elemGroup = Node()

        arEditor?.prepareContainer(elemGroup)

        return elemGroup
    }

    /**
     * Each new focal point replaces the previous one as the offscreen indicator's target.
     */
    private fun createFocalPointNode(): Node {
        val focalPoint = Node()

        focalPointNode = focalPoint

        arEditor?.renderFocalPoint(focalPoint)

        return focalPoint
    }

    /**
     * Builds the node class for the catalog item type and gives it only the presentations of its
     * own class.
     */
    private fun createCatalogItemNode(operation: ArNodeOperation.AddNode): BaseNode<*> {
        val node = when (val type = operation.catalogItem?.type) {
            is CatalogItem.Type.Arrow -> ArrowNode(
                presentations = operation.presentations
                    .filterIsInstance<ArrowNode.Presentation>()
            )
            is CatalogItem.Type.Image2d -> Image2dNode(
                image2dItem = type.value
            )
            is CatalogItem.Type.Model3d -> Model3dNode(
                model3dItem = type.value,
                presentations = operation.presentations
                    .filterIsInstance<Model3dNode.Presentation>()
            )
            is CatalogItem.Type.Movie2d -> Movie2dNode(
                movie2dItem = type.value
            )
            is CatalogItem.Type.PickList -> PickListNode(
                pickListItem = type.value,
                presentations = operation.presentations
                    .filterIsInstance<PickListNode.Presentation>()
            )
            is CatalogItem.Type.Text -> TextNode(
                textItem = type.value,
                presentations = operation.presentations
                    .filterIsInstance<TextNode.Presentation>()
            )
            is CatalogItem.Type.Measure -> MeasureNode(
                measureItem = type.value,
                presentations = operation.presentations
                    .filterIsInstance<MeasureNode.Presentation>()
            )
            // A missing type, including a missing catalog item, throws instead of creating a node.
            null -> throw MissingCatalogItemTypeException()
        }.apply {
            // The non-null assertions hold here because a non-null type above implies the catalog
            // item exists.
            billboard = operation.catalogItem!!.billboard
            onCamera = operation.catalogItem!!.onCamera
        }

        // Routes taps on every catalog node to onTap, which reports the tapped element by name.
        node.setOnTapListener(this)

        return node
    }

    /**
     * Turns each presentation into a transform, converts it into camera space for on-camera nodes
     * and applies it while the node stays active.
     */
    private fun applyPresentationsToNode(
        presentations: Observable<NodePresentation>,
        node: Node
    ) {
        val transforms = presentations
            .flatMapSingle(TransformPresentationMapper(node))
            .map {
                if ((node as? BaseNode<*>)?.onCamera == true) {
                    convertForCamera(
                        transform = it
                    )
                } else {
                    it
                }
            }

        node.subscribeWhileActive(
            transforms,
            TransformErrorLogger(node),
            TransformApplier(node)
        )
    }

    // Maps a screen-relative position (fractions of the view size plus a distance) into the camera's local space
    private fun convertForCamera(transform: Transform): Transform {
        // For example, position (0.5, 0.5, 1.0) on a 1080x1920 view casts a ray through the screen
        // point (540, 960) and takes the point 1 unit along it.
        val scene = arSceneView.scene
        val camera = scene.camera
        val position = transform.position()

        // Without a view the transform is returned unchanged.
        val fragmentView = view ?: return transform

        val cameraRay = camera.screenPointToRay(
            fragmentView.width * position.x,
            fragmentView.height * position.y
        )

        val worldPosition = cameraRay.getPoint(position.z)

        val localPosition = camera.worldToLocalPoint(worldPosition)

        return transform.copy(
            position = listOf(localPosition.x, localPosition.y, localPosition.z)
        )
    }

    /**
     * Resolves a list of node names into a parent: a path starting with the camera anchor name is
     * walked from that camera node, any other from the scene root. For example, an anchor id
     * followed by a group name finds the group under that anchor node.
     */
    private fun findNodeParent(nodeParentPath: List<String>): NodeParent? =
        nodeParentPath
            .let {
                if(it[0] == ArController.ON_CAMERA_ANCHOR_ID.value) {
                    val scene = arSceneView.scene
                    Pair<List<String>, NodeParent>(
                        it.drop(1),
                        scene.camera
                            .findByName(ArController.ON_CAMERA_ANCHOR_ID.value)
                            ?: throw IllegalStateException("On camera anchor node should always exist.")
                    )
                } else {
                    Pair<List<String>, NodeParent>(
                        it,
                        arSceneView.scene
                    )
                }
            }
            .let { (path, root) ->
                path.fold(root as NodeParent?) { acc, s ->
                    acc!!
                        .children
                        .find {
                            it.name == s
                        }
                        .also {
                            // An unknown name logs a warning and makes the step's result null;
                            // when it is the last name, null is returned.
                            if(it == null)
                                LanvarioLog.logWarn(
                                    TAG,
                                    "Unknown node name '${s}' in the parent path: ${nodeParentPath.joinToString()}"
                                )
                        }
                }
            }

    /**
     * If the parent cannot be resolved the node is not attached; the reason was already logged by
     * findNodeParent.
     */
    private fun addNodeToParent(childNode: Node, parent: List<String>) {
        val parentNode = findNodeParent(
            nodeParentPath = parent
        )

        parentNode?.addChild(childNode)
    }

    /**
     * Nothing is removed when the parent path cannot be resolved or no child under it has the
     * given name.
     */
    private fun removeNodeFromParent(nodeName: String, parent: List<String>) {
        val parentNode = findNodeParent(
            nodeParentPath = parent
        ) ?: return

        val childNode = parentNode.children.find {
            it.name == nodeName
        }

        childNode?.setParent(null) ?: LanvarioLog.logWarn(
            tag = TAG,
            msg = "Could not find child node '${nodeName}' attached"
                    + " to parent ${parent.joinToString()}"
        )
    }

    /**
     * Reports the first hit whose node has a non-blank name as the tapped element.
     */
    override fun onTap(hit: HitTestResult, event: MotionEvent) {
        // The direct hit first, then everything else under the touch point
        val hitResults = sequence {
            yield(hit)
            // The sequence is lazy, so hitTestAll only runs when the direct hit has no named node.
            yieldAll(arSceneView.scene.hitTestAll(event))
        }
            .filter {
                !(it.node?.name.isNullOrBlank())
            }

        hitResults.firstOrNull()?.node?.let { node ->
            val itemData = ElementId(
                value = node.name
            ).also {
                Log.i(TAG, "Tapped element: ${it.value}")
            }

            viewModel.elementTapped(
                elementId = itemData
            )
        }
    }

    /**
     * Keeps the indicator hidden while the focal point projects onto the screen and lies in front
     * of the camera; otherwise places it toward the focal point and rotates it to point there.
     */
    private fun updateOffscreenIndicator() {
        val focalPointIndicator = offscreenIndicator ?: return
        val focalPointNode = focalPointNode ?: return
        val screenWidth = view?.width ?: return
        val screenHeight = view?.height ?: return

        val cam = arSceneView.scene.camera
        val fpPosition = focalPointNode.worldPosition
        val fpScreenPoint = cam.worldToScreenPoint(fpPosition)

        val fpOnScreen = fpScreenPoint.run {
            (0 <= x && x <= screenWidth) && (0 <= y && y <= screenHeight)
        }

        val vecToFp = Vector3.subtract(fpPosition, cam.worldPosition)
        // A negative dot product with the camera's back vector means the focal point lies in front
        // of the camera.
        val fpInFront = (Vector3.dot(cam.back, vecToFp) < 0)

        if (fpOnScreen && fpInFront) {
            // Fully onscreen indicator not needed
            focalPointIndicator.visibility = View.GONE
        } else {
            var fpScreenX = fpScreenPoint.x
            var fpScreenY = fpScreenPoint.y

            // A point behind the camera projects mirrored, so it is reflected through the screen
            // centre to point the right way.
            if (!fpInFront) {
                // If node is being rendered behind the camera, flip the screen drawing logic
                fpScreenX = screenWidth - fpScreenX
                fpScreenY = screenHeight - fpScreenY
            }

            val center = Vector3(screenWidth / 2.0f, screenHeight / 2.0f, 0.0f)
            val deltaX = (fpScreenX - center.x).toDouble()
            val deltaY = (fpScreenY - center.y).toDouble()
            // For example, on a 1080x1920 view with centre (540, 960), a point at (1600, 960)
            // gives deltaX 1060, deltaY 0 and theta 0.
            val theta = atan2(deltaY, deltaX)

            // A point behind the camera that projects onto the screen is pushed out to the screen edge
            if (fpOnScreen) {
                // The centre vector's length is half the screen diagonal, about 1101 for
                // 1080x1920, which lands beyond any edge before clamping.
                fpScreenX = (center.length() * cos(theta)).toFloat() + center.x
                fpScreenY = (center.length() * sin(theta)).toFloat() + center.y
            }

            // Negative angles are moved into 0 to 360; with screen y pointing down, a positive
            // angle turns the indicator clockwise.
            var rotationDegrees = Math.toDegrees(theta)
            if (rotationDegrees < 0) {
                rotationDegrees += 360.0
            }

            focalPointIndicator.visibility = View.VISIBLE
            // Clamping subtracts the indicator's size so it stays fully inside the view, for
            // example x at most 1080 minus its width.
            focalPointIndicator.x = MathUtils.clamp(fpScreenX, 0.0f, screenWidth - focalPointIndicator.width.toFloat())
            focalPointIndicator.y = MathUtils.clamp(fpScreenY, 0.0f, screenHeight - focalPointIndicator.height.toFloat())
            focalPointIndicator.rotation = rotationDegrees.toFloat()
        }
    }
}
