/*
 * Hosts the AR camera view and connects the ARCore session to ArViewModel in both directions. In
 * onResume the fragment subscribes to the view model's tracking updates, scene node operations,
 * streemshot requests and orientation values, and reconfigures the session on demand: plane
 * finding modes, the augmented image database and the camera config. On every Sceneform scene
 * update, onUpdateFrame sends camera images to the video capturer and reports camera status,
 * trackables and anchor poses back to the view model. The request handlers and the per-frame code
 * share five maps: anchorNodeMap, trackableMap, trackableToIdMap, activeScanningRequests and
 * activeAnchorRequests. Two orderings matter: the view models must be assigned in onCreate before
 * anything reads them, and the on-camera node created in onViewCreated must exist before
 * findNodeParent resolves any path that starts with it.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.math.MathUtils
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.UnavailableException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseArFragment
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.reflect.KClass
import org.koin.android.ext.android.get
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.Anchor as PlatformAnchor
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.FeatureChecks
import pro.lanvario.sdk.internal.ar.AnchorId
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate.AddAnchor
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate.RemoveAnchor
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate.StartScanning
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate.StopScanning
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate.UpdateAnchor
import pro.lanvario.sdk.internal.ar.ElementId
import pro.lanvario.sdk.internal.ar.TapEvent
import pro.lanvario.sdk.internal.ar.TrackableId
import pro.lanvario.sdk.internal.ar.add
import pro.lanvario.sdk.internal.ar.nodes.ArrowNode
import pro.lanvario.sdk.internal.ar.nodes.BaseNode
import pro.lanvario.sdk.internal.ar.nodes.Image2dNode
import pro.lanvario.sdk.internal.ar.nodes.Model3dNode
import pro.lanvario.sdk.internal.ar.nodes.Movie2dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.nodes.PickListNode
import pro.lanvario.sdk.internal.ar.nodes.TextNode
import pro.lanvario.sdk.internal.ar.position
import pro.lanvario.sdk.internal.ar.subscribeWhileActive
import pro.lanvario.sdk.internal.ar.toAnchorTrackingStatus
import pro.lanvario.sdk.internal.ar.toCameraIntrinsics
import pro.lanvario.sdk.internal.ar.toPlaneFindingMode
import pro.lanvario.sdk.internal.ar.toPlatformPoints
import pro.lanvario.sdk.internal.ar.toPlatformPose
import pro.lanvario.sdk.internal.ar.toPlatformTrackable
import pro.lanvario.sdk.internal.ar.toPose
import pro.lanvario.sdk.internal.ar.toSize
import pro.lanvario.sdk.internal.ar.ui.ArNodeType.CATALOG
import pro.lanvario.sdk.internal.ar.ui.ArNodeType.ELEMENT_GROUP
import pro.lanvario.sdk.internal.ar.ui.ArNodeType.FOCAL_POINT
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.afterMeasured
import pro.lanvario.sdk.internal.extensions.filterIsInstance
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.remotestreem.twilio.TwilioVideoCapturerWrapper
import pro.lanvario.sdk.internal.tool.ToolDelegate
import pro.lanvario.sdk.internal.tool.ToolViewModel
import pro.lanvario.sdk.internal.util.ImageUtil
import pro.lanvario.sdk.internal.util.LanvarioTwilioVideoCapturer
import pro.lanvario.sdk.internal.util.createPlatformTrackableId
import pro.lanvario.sdk.internal.util.isEmulator
import pro.lanvario.sdk.internal.util.lanvarioFileInputStream
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * The fragment is limited to API 24 (N), the level that introduced the PixelCopy API used in
 * uploadStreemshotRevision.
 */
@RequiresApi(Build.VERSION_CODES.N)
class ArFragment : com.google.ar.sceneform.ux.ArFragment(), Node.OnTapListener, LanvarioKoinComponent {
    /**
     * Resolved lazily through Koin on first use; it converts YUV camera images to JPEG for
     * streemshots and is handed to each new video capturer.
     */
    private val imageUtil: ImageUtil by inject()

    /**
     * Assigned in onCreate from the room scope; onViewCreated, onResume and every handler read it,
     * so none of them may run before onCreate.
     */
    private lateinit var viewModel: ArViewModel
    private lateinit var toolViewModel: ToolViewModel
    /**
     * Holds the Sceneform compatibility check from onAttach and every marker image load from
     * configureMarker2dTracking; it is disposed only in onDestroy, so loads still in flight are
     * cancelled there.
     */
    private val compositeDisposable = CompositeDisposable()

    /** A mapping of AnchorIds to AnchorNodes. */
    private val anchorNodeMap: MutableMap<AnchorId, AnchorNode> = mutableMapOf()

    /** A mapping of TrackableIds to Trackables. */
    private val trackableMap: MutableMap<TrackableId, Trackable> = mutableMapOf()

    /**
     * Reverse of trackableMap, so an ARCore plane or image keeps the same platform id on every
     * frame; it is filled through getOrPut in updateTrackablesForFrame and in the plane tap
     * listener, and entries are never removed in this class.
     */
    private val trackableToIdMap: MutableMap<Trackable, TrackableId> = mutableMapOf()

    /** Map of requestId to incoming trackable definition. */
    private var activeScanningRequests: MutableMap<String, TrackableDefinition> = mutableMapOf()

    /** Map of requested anchors to the trackables they are attached to. */
    private var activeAnchorRequests: MutableMap<AnchorId, TrackableId> = mutableMapOf()

    /**
     * Set by createFocalPointNode, and the most recently created focal point wins; while it is
     * null, updateOffscreenIndicator returns without touching the indicator view.
     */
    private var focalPointNode: Node? = null

    /**
     * Looked up in onCreateView; updateOffscreenIndicator moves and rotates this view so that it
     * points toward the focal point.
     */
    private var offscreenIndicator: View? = null

    /**
     * When it is null, the ?. calls in createElementGroupNode and createFocalPointNode are
     * skipped, and those nodes stay plain empty Nodes.
     */
    private var arEditor: ArEditor? = null

    private lateinit var toolDelegate: ToolDelegate
    /**
     * Created in onResume from the session's camera config and cleared in onPause. While it is
     * null, onUpdateFrame forwards no camera images and publishTracks does nothing.
     */
    private var videoCapturer: LanvarioTwilioVideoCapturer? = null
    /**
     * Resolved lazily on first access; requireActivity throws if the fragment is not attached at
     * that moment, and the safe cast yields null if the service is not a CameraManager.
     */
    private val cameraManager: CameraManager? by lazy {
        requireActivity().getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }
    /**
     * Records which side of the screen the top of the camera image faces, and is sent with every
     * CameraFrame. It stays RIGHT until the first orientation value arrives.
     */
    private var imageUpside: CameraFrame.FrameSide = CameraFrame.FrameSide.RIGHT
    /**
     * Running frame counter. onUpdateFrame advances it modulo 65535, so it cycles through
     * 0..65534.
     */
    private var currentFrameNumber: UShort = 0.toUShort()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only a toast results from an incompatible device; the fragment keeps running either way,
        // and a failed check is just logged.
        val featureChecks = get<FeatureChecks>()

        featureChecks.checkSceneform()
            .subscribeBy(
                onError = { exception ->
                    Log.e(TAG, "Unable to check Sceneform compatibility", exception)
                },
                onSuccess = { compatible ->
                    if (!compatible) {
                        Toast.makeText(
                            context,
                            "Android version <8.1, OpenGL<3.0, or GPU " +
                                    "doesn't have a fast enough cpu or memory. Augmented Reality not supported.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Both view models are taken from the Koin scope named Scope.ROOM and receive the fragment
     * arguments and saved state as parameters. This must happen here, because every later
     * lifecycle method and handler reads the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        getKoin().getScope(Scope.ROOM.name)
            .also { roomScope ->
                viewModel = roomScope.getViewModel(this, ArViewModel::class) {
                    parametersOf(arguments, savedInstanceState)
                }
                toolViewModel = roomScope.getViewModel(this, ToolViewModel::class) {
                    parametersOf(arguments, savedInstanceState)
                }
            }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The SDK layout wraps the Sceneform view, so the offscreen indicator, tool view and
        // buttons can sit above the camera image.
        val arView = inflater.inflate(R.layout.ar_fragment, container, false)

        val arContainer = arView.findViewById<ViewGroup>(R.id.arFragmentRoot)

        offscreenIndicator = arView.findViewById(R.id.offscreenIndicatorView)

        // Add the ArSceneView as the first view of the container.
        super.onCreateView(inflater, arContainer, savedInstanceState)
            .also { arContainer.addView(it, 0) }

        return arView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starting state for sceneform default plane renderer.
        planeDiscoveryController.hide()
        planeDiscoveryController.setInstructionView(null)
        arSceneView.planeRenderer.isEnabled = false

        // Node attached to the camera that holds on-camera content.
        val cameraNode = Node().apply { name = ArController.ON_CAMERA_ANCHOR_ID }
        // Children of this node move with the camera. findNodeParent fails with an error if a path
        // starts with ON_CAMERA_ANCHOR_ID and this node is missing, and onDestroyView detaches it
        // again.
        arSceneView.scene.camera.addChild(cameraNode)

        // Called once per rendered scene frame; this is the single entry point for all per-frame
        // reporting in onUpdateFrame.
        arSceneView.scene.addOnUpdateListener(Scene.OnUpdateListener { onUpdateFrame(it) })

        requireView().findViewById<Button>(R.id.holdButton)
            .apply { visibility = View.GONE }

        requireView().findViewById<AppCompatImageView>(R.id.reticle)
            .apply { visibility = View.GONE }

        // Must be created here because onResume calls toolDelegate.onResume on the lateinit field.
        toolDelegate = ToolDelegate(requireContext(), toolViewModel)
        // Waiting for measurement gives the delegate the tool view's real laid-out size rather
        // than zero.
        requireView().findViewById<FrameLayout>(R.id.toolView).afterMeasured {
            toolDelegate.updateToolViewBounds(this)
        }
    }

    override fun onResume() {
        Log.d(TAG, "Resuming ArFragment")
        super.onResume()

        // Everything in this block needs the Sceneform session. When the session is null, only an
        // error is logged: no capturer is created and the tracking and scene subscriptions are not
        // made.
        arSceneView.session?.apply {
            // On an emulator the session keeps its default camera config.
            if (!isEmulator()) {
                // Picks the largest camera config that fits within 1280x720 and restarts the
                // session with it; when nothing fits, updateArSessionCameraConfig only logs a
                // warning.
                getSupportedCameraConfigs(CameraConfigFilter(this))
                    ?.let { sortDefaultCameraConfigsHighToLow(it) }
                    ?.also { cameraConfigs ->
                        updateArSessionCameraConfig(cameraConfigs, this)
                    }
            }

            // Built after the config change above, so the capturer sees the camera config the
            // session actually uses. A new capturer is made on every resume.
            videoCapturer = LanvarioTwilioVideoCapturer(cameraConfig, imageUtil)

            // Subscribe to active state, to start/stop publishing tracks.
            viewModel.remoteLanvarioActive.uiSubscribe(
                this@ArFragment,
                onError = { exception -> Log.e(TAG, "onError: ${exception.message}") },
                onValue = { isActive -> if (isActive) publishTracks() else viewModel.unpublishTracks() }
            )

            // Subscribe to ar tracking updates.
            viewModel.trackingUpdates.uiSubscribe(
                this@ArFragment,
                onError = { exception -> Log.e(TAG, "onError: ${exception.message}") },
                onValue = ::handleTrackingUpdate
            )

            // Scene updates add or remove nodes through handleSceneUpdate; this subscription, too,
            // is only made when a session exists.
            viewModel.sceneUpdates.uiSubscribe(
                this@ArFragment,
                onError = { exception -> Log.e(TAG, "onError: ${exception.message}") },
                onValue = ::handleSceneUpdate
            )
        } ?: Log.e(TAG, "Unable to access Sceneform session.")

        toolDelegate.onResume(this)

        // Streemshot requests are subscribed even without a session; handleStreemshotRequest then
        // finds no frame and only uploads the rendered view.
        viewModel.streemshotRequest.uiSubscribe(
            this,
            onError = { exception -> Log.e(TAG, "onError: ${exception.message}") },
            onValue = ::handleStreemshotRequest
        )

        viewModel.orientationValue.uiSubscribe(
            this,
            onError = { exception -> Log.e(TAG, "onError: ${exception.message}") },
            onValue = { rotation ->
                val r = when (rotation) {
                    Surface.ROTATION_270 -> CameraFrame.FrameSide.LEFT
                    Surface.ROTATION_90 -> CameraFrame.FrameSide.RIGHT
                    Surface.ROTATION_180 -> CameraFrame.FrameSide.TOP
                    else -> CameraFrame.FrameSide.BOTTOM
                }
                imageUpside = r
            }
        )
    }

    override fun onPause() {
        // Tracks are unpublished before the capturer is dropped; with the capturer null,
        // onUpdateFrame stops acquiring camera images until the next resume.
        viewModel.unpublishTracks()
        videoCapturer = null
        super.onPause()
    }

    /*
     * Forwards ARCore session errors to the view model.
     */
    override fun handleSessionException(sessionException: UnavailableException) {
        // Sceneform calls this when the session cannot be created or resumed; the view model
        // decides how to report it.
        this.viewModel.onException(sessionException)
    }

    internal fun publishTracks() {
        // Wraps the current capturer for the video service; before onResume or after onPause the
        // capturer is null and nothing is published.
        videoCapturer?.let { capturer ->
            viewModel.publishTracks(TwilioVideoCapturerWrapper(capturer))
        }
    }

    internal fun handleTrackingUpdate(update: ArTrackingUpdate) {
        // Each kind of tracking update goes to its own handler; all of them run on the thread
        // uiSubscribe delivers on and share the request and anchor maps.
        when (update) {
            is StartScanning -> startScanning(update)
            is StopScanning -> stopScanning(update)
            is AddAnchor -> addAnchor(update)
            is RemoveAnchor -> removeAnchor(update)
            is UpdateAnchor -> updateAnchor(update)
        }
    }

    /*
     * Receiving a request to track a trackable goes through this method.
     * For now, configures plane and image tracking if necessary.
     */
    private fun startScanning(newRequest: StartScanning) {
        val requestId = newRequest.requestId
        val trackableDefinition = newRequest.trackableDefinition

        // Requests are keyed by requestId only, so a repeated id keeps its first definition even
        // if the new definition differs.
        if (activeScanningRequests.containsKey(newRequest.requestId)) {
            // If a request exists in `activeScanningRequests` then we've already configured
            // tracking for its trackable type. So we don't want to configure it again.
            return
        }

        // The request is stored before configuring so the cleanup helpers count it as active; the
        // 2D marker error path removes it again.
        activeScanningRequests[requestId] = trackableDefinition

        // Requests without a type are marked as failed.
        when (val trackableType = trackableDefinition.type) {
            is TrackableDefinition.Type.Marker2d -> configureMarker2dTracking(newRequest)
            is TrackableDefinition.Type.Marker3d -> configureMarker3dTracking(newRequest)
            is TrackableDefinition.Type.Plane -> configurePlaneTracking(newRequest)
            is TrackableDefinition.Type.FeaturePoint,
            is TrackableDefinition.Type.Static -> {
                // There is no pre-configuration to do for these, so we can fulfill the request now.
                viewModel.fulfillScanningRequest(requestId)
            }

            // A definition with no type gets an ERROR status but stays in activeScanningRequests
            // until a StopScanning request arrives.
            null -> {
                Log.w(
                    TAG, "Scanning for request $requestId could not be completed, Type " +
                            "${trackableDefinition.type} not recognized"
                )
                viewModel.fulfillScanningRequest(requestId, TrackableScanningStatus.ERROR)
            }
            else -> Unit
        }
    }

    /*
     * Receiving a request to STOP tracking a trackable goes through this method.
     * Cleans up plane and image tracking configuration if necessary.
     */
    private fun stopScanning(removeRequest: StopScanning) {
        val requestId = removeRequest.requestId
        // An unknown requestId gives a null definition; the cleanup call then does nothing, but
        // the scanning status is still removed.
        val trackableDefinition = activeScanningRequests.get(requestId)
        activeScanningRequests.remove(requestId)
        // The request is removed before cleanup, so the cleanup helpers no longer count it when
        // deciding whether the marker database or the plane finding modes are still needed.
        cleanupTrackingConfiguration(trackableDefinition)
        viewModel.removeScanningStatus(requestId)
    }

    private fun addAnchor(newAnchor: AddAnchor) {
        val anchorId = newAnchor.anchorId
        // A repeated anchorId is ignored, even if its trackable or pose differs.
        if (activeAnchorRequests.containsKey(anchorId)) {
            return
        }

        // Recorded before any check, so an anchor that fails below with ERROR still counts as
        // active, keeping marker or plane configuration alive until a RemoveAnchor arrives.
        activeAnchorRequests[anchorId] = newAnchor.trackableId
        val trackable = trackableMap.get(newAnchor.trackableId)

        // A trackable missing from trackableMap is null and passes this check; for MARKER_2D and
        // PLANE anchors, addAnchorNodeForTrackable then reports ERROR.
        if (trackable?.trackingState == TrackingState.STOPPED) {
            Log.w(
                TAG, "Could not add anchor '$anchorId' because associated " +
                        "trackable's state is stopped"
            )

            viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            return
        }

        val pose = newAnchor.pose
        if (pose == null) {
            Log.w(
                TAG, "Could not add anchor '$anchorId' because requested pose is null"
            )

            viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            return
        }
        val trackableType = newAnchor.trackableId.type

        // anchorNodeMap can still hold this id after a RemoveAnchor if cleanupAnchor did not run,
        // so a second node is never created for one id.
        if (anchorNodeMap.containsKey(anchorId)) {
            Log.w(
                TAG, "Attempting to add anchor '$anchorId' but " +
                        "it already exists in the node map"
            )
            return
        }

        Log.d(TAG, "Handling new anchor request... anchor: $trackableType, id: " +
                "$anchorId")

        when (trackableType) {
            is TrackableType.MARKER_2D,
            is TrackableType.PLANE -> {
                // The anchor is attached to the ARCore trackable, so ARCore moves it along as its
                // estimate of the plane or image changes.
                addAnchorNodeForTrackable(anchorId, trackable, pose.toPose())
            }
            is TrackableType.STATIC,
            is TrackableType.FEATURE_POINT -> {
                // Static and feature-point anchors are fixed in world space by the session and do
                // not follow any trackable.
                addAnchorNodeForPose(pose.toPose(), anchorId)
            }
            is TrackableType.MARKER_3D,
            is TrackableType.MESH -> {
                Log.w(TAG, "Anchor could not be added because $trackableType type " +
                        "anchors not supported yet")
                viewModel?.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            }
        }
    }

    private fun removeAnchor(anchor: RemoveAnchor) {
        val anchorId = anchor.anchorId
        // Read before the request is removed; its type later decides which tracking configuration
        // may be released.
        val trackableId = activeAnchorRequests[anchorId]

        Log.i(
            TAG,  "Cleaning up anchor: ${anchorId.value}"
        )

        // The node is taken out of the scene before the request is dropped, so the per-frame
        // anchor loop no longer finds it in anchorNodeMap.
        cleanupAnchor(anchorId)

        activeAnchorRequests.remove(anchorId)

        // Clean up the configuration if necessary
        cleanupTrackingConfiguration(trackableId?.type)

        // Notify the client that the anchor has stopped tracking.
        viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.STOPPED)
    }

    /**
     * Removes the anchor node for the given anchor id from the scene and detaches its anchor.
     */
    private fun cleanupAnchor(anchorId: AnchorId) {
        // Removing the map entry and detaching the ARCore anchor stops tracking for it; an unknown
        // id does nothing.
        anchorNodeMap.remove(anchorId)
            ?.apply {
                setParent(null)
                anchor?.detach()
            }
    }

    /**
     * Anchors cannot be moved, so an update replaces the anchor: it creates a new anchor at the
     * new pose and moves the old node's children onto it, keeping the attached content.
     */
    private fun updateAnchor(anchor: UpdateAnchor) {
        val anchorId = anchor.anchorId
        val trackable = trackableMap[anchor.trackableId]

        val pose = anchor.pose
        if (pose == null) {
            Log.w(
                TAG, "Could not update anchor '$anchorId' because requested pose is null"
            )

            viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            return
        }
        // Captured before cleanupAnchor removes the node from the map, so its children can still
        // be read below.
        val anchorNode = anchorNodeMap[anchorId]
        // The old node is removed even when no replacement is created below; for example, a
        // MARKER_2D or PLANE update with an unknown trackable removes the content and reports no
        // status.
        cleanupAnchor(anchorId)

        val trackableType = anchor.trackableId.type

        when (trackableType) {
            is TrackableType.MARKER_2D,
            is TrackableType.PLANE -> {
                trackable?.let {
                    addAnchorNodeForTrackable(anchorId, trackable, pose.toPose(),
                        anchorNode?.children?.toList() ?: listOf()
                    )
                }
            }
            is TrackableType.STATIC,
            is TrackableType.FEATURE_POINT -> {
                    // Vector3.one() is passed explicitly only to reach the childrenNodes
                    // parameter; the new node keeps unit scale.
                    addAnchorNodeForPose(pose.toPose(), anchorId, Vector3.one(),
                        anchorNode?.children?.toList() ?: listOf())
            }
            is TrackableType.MARKER_3D,
            is TrackableType.MESH -> {
                Log.w(TAG, "Anchor could not be updated because $trackableType type " +
                        "anchors not supported yet")
                viewModel?.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            }
        }
    }

    /**
     * Maps a scanning definition to the TrackableType overload; only Marker2d and Plane have
     * configuration to release.
     */
    private fun cleanupTrackingConfiguration(trackableDefinition: TrackableDefinition?) {

        when(trackableDefinition?.type) {
            is TrackableDefinition.Type.Marker2d -> cleanupTrackingConfiguration(TrackableType.MARKER_2D)
            is TrackableDefinition.Type.Plane -> cleanupTrackingConfiguration(TrackableType.PLANE)
        }
    }

    /**
     * Only these two types change the session config, through the augmented image database and the
     * plane finding mode.
     */
    private fun cleanupTrackingConfiguration(trackableType: TrackableType?) {

        when(trackableType) {
            is TrackableType.MARKER_2D -> cleanupAugmentedImageDatabase()
            is TrackableType.PLANE -> cleanupPlaneFindingModes()
        }
    }
    /*
     * As soon as we don't have any more active 2D marker requests or trackables,
     * unregister the AugmentedImageDatabase to stop the image tracker.
     */
    private fun cleanupAugmentedImageDatabase() {
        // The database is kept while any scanning request or any anchor request still refers to a
        // 2D marker.
        val activeMarkers = activeScanningRequests.filterValues {
            it.type is TrackableDefinition.Type.Marker2d
        }

        // Early exit: there are active scanning requests.
        if (activeMarkers.isNotEmpty()) {
            return
        }

        val activeAnchors = activeAnchorRequests.filterValues {
            it.type is TrackableType.MARKER_2D
        }

        // Early exit: there are active anchors.
        if (!activeAnchors.isNullOrEmpty()) {
            return
        }

        // Remove augmented image database
        arSceneView.session?.apply {
            config?.apply {
                augmentedImageDatabase = null
                configure(this)
            }
        }
    }

    /**
     * As soon as we don't have any more active plane requests or trackables, unregister
     * the Plane Finding Mode so we don't waste cpu work looking for planes.
     */
    private fun cleanupPlaneFindingModes() {
        // Rebuilds the plane finding mode from what is still in use rather than removing a single
        // mode: it starts from DISABLED and adds each remaining request's mode and each plane
        // anchor's mode with the add extension.
        arSceneView.session?.apply {
            config?.apply {
                var disabledFindingMode = Config.PlaneFindingMode.DISABLED

                // Check for configured plane modes in scanning requests
                // if found add the finding mode bytes to the (disabled) session setting.
                activeScanningRequests.values
                    .map { it.type }
                    .filterIsInstance<TrackableDefinition.Type.Plane>()
                    .map { it.value }
                    .forEach { planeDefinition ->
                        disabledFindingMode = disabledFindingMode.add(toPlaneFindingMode(planeDefinition))
                    }

                // Check for configured plane modes in active anchors
                // if found add the finding mode bytes to the (disabled) session settings.
                activeAnchorRequests
                    .filterValues { it.type is TrackableType.PLANE }
                    .map { trackableMap[it.value] }
                    .forEach { trackable ->
                        (trackable as? Plane)?.let {
                            // Plane anchors contribute the mode matching their plane's own type;
                            // when no mode maps, DISABLED is added.
                            val type = toPlaneFindingMode(it.type)
                            disabledFindingMode = disabledFindingMode.add(type ?: Config.PlaneFindingMode.DISABLED)
                        }
                    }

                // Update the plane finding mode
                planeFindingMode = disabledFindingMode
                // With nothing left in use, the mode stays DISABLED and ARCore stops searching for
                // planes.
                configure(this)
            }
        }
    }

    private fun addAnchorNodeForTrackable(
        anchorId: AnchorId,
        trackable: Trackable?,
        pose: com.google.ar.core.Pose,
        childrenNodes: List<Node> = listOf()
    ) {
        // A trackable missing from trackableMap ends here with ERROR; no anchor is created.
        if (trackable == null) {
            Log.w(TAG, "Couldn't add anchor, associated trackable is null or not tracking")
            viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.ERROR)
            return
        }

        Log.i(
            TAG, "Adding node for ${trackable.javaClass.simpleName} anchor: ${anchorId.value}, pose is: $pose"
        )

        // Children from a replaced node are re-parented onto the new AnchorNode before it enters
        // the scene.
        val anchorNode = AnchorNode(trackable.createAnchor(pose)).apply {
            childrenNodes.forEach { child ->
                addChild(child)
            }
        }
        addAnchorToScene(anchorId, anchorNode)
    }

    private fun addAnchorNodeForPose(
        pose: com.google.ar.core.Pose,
        anchorId: AnchorId,
        scale: Vector3 = Vector3.one(),
        childrenNodes: List<Node> = listOf()
    ) {
        Log.i(TAG, "Adding node for static anchor: ${anchorId.value}")

        // The anchor is created from the pose by the ARCore session.
        val anchorNode = AnchorNode(arSceneView.session?.createAnchor(pose)).apply {
            // Callers pass unit scale, so child content keeps its own size.
            localScale = scale
            childrenNodes.forEach { child ->
                addChild(child)
            }
        }
        addAnchorToScene(anchorId, anchorNode)
    }

    /**
     * All anchor nodes are registered through here; the node is named after its anchor id so
     * findNodeParent can resolve paths that start with that id.
     */
    private fun addAnchorToScene(anchorId: AnchorId, anchorNode: AnchorNode) {
        anchorNodeMap[anchorId] = anchorNode
        anchorNode.name = anchorId.value
        arSceneView.scene.addChild(anchorNode)

        // Notify the client that the anchor is tracking.
        viewModel.updateAnchorStatus(anchorId, AnchorTrackingStatus.NORMAL)
    }

    /**
     * Sorts the camera configs from high to low and keeps only those that fit within
     * 1280x720 in either orientation.
     */
    private fun sortDefaultCameraConfigsHighToLow(
        cameraConfigList: List<CameraConfig>): List<CameraConfig> {
        // Copying the list leaves the caller's list untouched; configs are ordered by pixel count,
        // largest first.
        var sortedConfigs = mutableListOf<CameraConfig>()
        sortedConfigs.addAll(cameraConfigList)
        if (sortedConfigs.size > 1) {
            sortedConfigs.sortByDescending { it.imageSize.width * it.imageSize.height }
        }

        val longSideLimit = 1280
        val shortSideLimit = 720
        // Keeps configs whose long side is at most 1280 and short side at most 720, in either
        // orientation. For example, 1920x1080 and 1440x1080 are dropped, while 1280x720, 720x1280
        // and 640x480 remain, so 1280x720 comes first.
        sortedConfigs = sortedConfigs.filter { cameraConfig ->
            var result = false
            if (cameraConfig.imageSize.height > cameraConfig.imageSize.width) {
                result = cameraConfig.imageSize.height <= longSideLimit &&
                        cameraConfig.imageSize.width <= shortSideLimit
            } else {
                result = cameraConfig.imageSize.height <= shortSideLimit &&
                        cameraConfig.imageSize.width <= longSideLimit
            }
            result
        }.toMutableList()
        return sortedConfigs
    }

    /*
    Updates the Ar Session by pausing, changing the CameraConfig and then resuming.
     */
    private fun updateArSessionCameraConfig(cameraConfigList: List<CameraConfig>, session: Session) {
        // The first entry is the largest one that passed the size filter.
        if (cameraConfigList.isNotEmpty()) {
            val chosenCameraConfig = cameraConfigList[0]
            // ARCore accepts a new camera config only while the session is paused, so the change
            // is surrounded by pause and resume.
            session.pause()
            session.cameraConfig = chosenCameraConfig
            session.resume()
        } else {
            Log.w(TAG, "List of camera configs was empty when trying to update the ArSession.")
        }
    }

    override fun onDestroyView() {
        // Anchor nodes and the on-camera node leave the scene before the base class tears the view
        // down; the map entries remain and their anchors are not detached here.
        anchorNodeMap.values.forEach{ it.setParent(null) }
        arSceneView.scene.camera.findByName(ArController.ON_CAMERA_ANCHOR_ID)?.setParent(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancels the compatibility check and any marker image load still in flight.
        compositeDisposable.dispose()
        arEditor = null
        super.onDestroy()
    }

    /**
     * Override the session configuration with specific settings needed for Lanvario:
     *   [Config.UpdateMode.LATEST_CAMERA_IMAGE]
     *   [Config.FocusMode.AUTO]
     *   [Config.PlaneFindingMode.DISABLED].
     */
    override fun getSessionConfiguration(session: Session?): Config {
        val config = super.getSessionConfiguration(session)
        // With LATEST_CAMERA_IMAGE, a session update returns at once with the newest camera image
        // instead of blocking for a new one.
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        config.focusMode = Config.FocusMode.AUTO
        // Plane finding starts off and is only enabled per request in configurePlaneTracking.
        config.planeFindingMode = Config.PlaneFindingMode.DISABLED
        return config
    }

    /**
     * Performs our StreemshotRequest. Uploads a streemshot, and then an appropriate streemshot
     * revision.
     */
    private fun handleStreemshotRequest(streemshotRequest: TypedWallItem<WallItem.StreemshotRequest>) {
        Log.d(TAG, "Received StreemshotRequest: ${streemshotRequest.data}")

        // With no current frame, nothing is uploaded from the camera; only the rendered-view
        // revision below is sent.
        arSceneView.arFrame?.apply {
            try {
                // use closes the camera image, and later the point cloud, after the upload call,
                // returning them to ARCore.
                acquireCameraImage().use { image ->
                val imageData = imageUtil.convertYUV420888ToJPEG(image)
                // Pose and intrinsics are taken from the same frame as the image, so the upload
                // describes exactly that shot.
                val pose = with(camera) { pose.toPlatformPose() }
                val intrinsics = with(camera) { imageIntrinsics.toCameraIntrinsics() }

                val points = acquirePointCloud().use { pc ->
                    pc.toPlatformPoints()
                }
                viewModel.uploadStreemshot(streemshotRequest, imageData, pose, points, intrinsics,
                    image.toSize())
                }
            } catch (e: NotYetAvailableException) {
                // NotYetAvailableException means ARCore has no CPU image for this frame yet; no
                // retry is made.
                Log.w(TAG, "Camera image not yet available for streemshot", e)
            }
        }

        // Runs whether or not the camera upload above happened, capturing the rendered scene as a
        // separate revision.
        uploadStreemshotRevision(streemshotRequest.data.streemshotId, streemshotRequest.item.id)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun uploadStreemshotRevision(streemshotId: String, streemshotWallItemId: String) {
        // The bitmap matches the scene view's current size in pixels, so PixelCopy fills it one to
        // one.
        val bitmap = Bitmap.createBitmap(
            arSceneView.width,
            arSceneView.height,
            Bitmap.Config.ARGB_8888
        )

        // The copy callback runs on this dedicated thread, so JPEG compression and the upload call
        // stay off the main thread.
        val handlerThread = HandlerThread("LanvarioPixelCopier").apply { start() }

        // PixelCopy reads the rendered SurfaceView contents, camera image and virtual nodes
        // included, asynchronously into the bitmap.
        PixelCopy.request(arSceneView, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                with(ByteArrayOutputStream()) {
                    // Compressed at JPEG quality 80; the bitmap is recycled once its bytes have
                    // been extracted.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, this)
                    toByteArray().also {
                        bitmap.recycle()
                        val arElements = createListOfArElements()
                        viewModel.uploadStreemshotRevision(streemshotId, streemshotWallItemId, arElements, it)
                    }
                }
            } else {
                Log.w(TAG, "Failed to create streemshot revision from ArSceneView.")
            }

            // The thread quits after either outcome; each request starts its own thread.
            handlerThread.quitSafely()
        }, Handler(handlerThread.looper))

    }

    private fun createListOfArElements(): List<WallItem.StreemshotRevision.ARElement>? {
        // AR elements are not collected yet.
        return null
    }

    internal fun onUpdateFrame(frameTime: FrameTime) {
        // The frame can be null before the session delivers its first frame, which the state
        // handling below treats as STOPPED.
        val frame = arSceneView.arFrame
        val cameraTrackingState = frame?.camera?.trackingState
        Log.v(TAG, "Camera tracking is ${cameraTrackingState?.name}")

        // Camera images are forwarded only while a capturer exists, that is, between onResume and
        // onPause.
        videoCapturer?.apply {
            frame?.apply {
                try {
                    acquireCameraImage().use { cameraImage ->
                        val frameNumber: Int =
                            (currentFrameNumber % UShort.MAX_VALUE).toInt()
                        // The image and the CameraFrame metadata sent next carry the same frame
                        // number.
                        handleImageBuffer(cameraImage, frameNumber)
                        val camera = frame.camera
                        viewModel.sendCameraFrameInfo(
                            CameraFrame(
                                frame = frameNumber,
                                imageIntrinsics = camera.imageIntrinsics.toCameraIntrinsics(),
                                size = cameraImage.toSize(),
                                imageUpside = imageUpside,
                                pose = frame.camera.pose.toPlatformPose()
                            )
                        )
                        // The counter advances only after a frame is sent. For example, 65534
                        // becomes (65534 + 1) % 65535 = 0, and frames without an image do not
                        // advance it.
                        currentFrameNumber = ((currentFrameNumber.toUInt() + 1u) % 65535u).toUShort()
                    }
                } catch (e: NotYetAvailableException) {
                    Log.d(TAG, "onUpdate Frame: $e")
                }
            }
        }

        when (cameraTrackingState) {
            // A missing frame or camera is reported as STOPPED.
            null,
            TrackingState.STOPPED -> viewModel.updateCameraStatus(CameraTrackingStatus.STOPPED)
            TrackingState.PAUSED -> {
                // PAUSED comes with ARCore's failure reason, for example insufficient features or
                // excessive motion, passed on to the view model.
                Log.v(TAG, "Camera tracking failure: ${frame!!.camera.trackingFailureReason.name}")
                viewModel.updateCameraStatus(
                    CameraTrackingStatus.PAUSED,
                    frame.camera.trackingFailureReason
                )
            }
            // Trackables, anchor poses and the offscreen indicator are refreshed only while the
            // camera is tracking.
            TrackingState.TRACKING -> {
                viewModel.updateCameraStatus(CameraTrackingStatus.NORMAL)
                updateTrackables(frame!!)
                updateAnchorsForFrame(frame)
                updateOffscreenIndicator()
            }
        }
    }

    private fun updateTrackables(frame: Frame) {
        // Each active request is handled separately, so two requests of one type each walk the
        // frame's trackables.
        activeScanningRequests
            .forEach { (_, trackableDefinition) ->
                when (trackableDefinition.type) {
                    is TrackableDefinition.Type.Marker2d -> updateTrackablesForFrame(frame, AugmentedImage::class,
                        TrackableType.MARKER_2D) { image -> image.name == trackableDefinition.marker2d?.file }
                    is TrackableDefinition.Type.Marker3d,
                    is TrackableDefinition.Type.Mesh -> Log.v(TAG, "Attempted to update unsupported trackable type " +
                            "${trackableDefinition.type}")
                    is TrackableDefinition.Type.FeaturePoint -> {
                        // Each FeaturePoint request sends the frame's full point cloud, and use
                        // releases the cloud afterwards.
                        frame.acquirePointCloud().use {
                            viewModel.sendFeaturePoints(it)
                        }
                    }
                    is TrackableDefinition.Type.Plane -> updateTrackablesForFrame(frame, Plane::class,
                        TrackableType.PLANE) { trackableDefinition.plane != null }
                    is TrackableDefinition.Type.Static -> null
                    null -> null
                }
            }
    }

    /**
     * Handles only trackables that changed this frame and are currently tracking; paused or
     * stopped ones are not reported.
     */
    private fun <T : Trackable>
            updateTrackablesForFrame(
        frame: Frame,
        trackableClass: KClass<T>,
        trackableType: TrackableType,
        trackableMatcher: (T) -> Boolean
    ) {
        frame.getUpdatedTrackables(trackableClass.java)
            .filter { trackableMatcher(it) }
            .filter { it.trackingState == TrackingState.TRACKING }
            .forEach { trackable ->
                // Fetch existing TrackableId or create a new one
                val trackableId = trackableToIdMap.getOrPut(trackable,
                    { trackableType.createPlatformTrackableId() })

                // Convert ARCore.Trackable to platform.Trackable
                toPlatformTrackable(trackable, trackableId)?.apply {
                    // Keyed with the id field of the converted trackable; addAnchor and
                    // updateAnchor look trackables up by this key.
                    trackableMap[TrackableId(id, trackableType)] = trackable
                    viewModel.sendTrackable(this)
                } ?: kotlin.run {
                    Log.v(
                        TAG, "Could not send updates for trackable $trackable because " +
                                "toPlatformTrackable not implemented for $trackableClass"
                    )
                    // This return leaves updateTrackablesForFrame itself, since run is inlined, so
                    // the remaining trackables of this frame are not handled.
                    return
                }
            }
    }

    private fun updateAnchorsForFrame(frame: Frame) {
        // Only anchors ARCore changed this frame are listed; unchanged anchors send nothing.
        val anchors = frame.updatedAnchors
        val anchorRequestIds = activeAnchorRequests.keys

        if (anchors.isNotEmpty()) {
            Log.v(TAG, "Updated anchor count: ${anchors.size}")
        }

        anchors
            .onEach { anchor ->
                // Sharing anchor states for any anchors we receive via explicit creation requests.
                anchorNodeMap.firstNotNullOfOrNull { if (it.value.anchor == anchor) it.key else null }
                    ?.apply {
                        // Only anchors from explicit anchor requests have a platform id.
                        if (anchorRequestIds.contains(this)) {
                            // Here this is the AnchorId and value its string, so the status and
                            // the pose both go out under the requested anchor's id.
                            viewModel.updateAnchorStatus(this, anchor.trackingState.toAnchorTrackingStatus())
                            viewModel.sendAnchor(PlatformAnchor(value, anchor.pose.toPlatformPose()))
                        }
                    }
            }
    }

    /*
     * When selecting a set of 2D markers to track, we need to register these images in the
     * AugmentedImageDatabase to be used by the image tracker.
     */
    private fun configureMarker2dTracking(scanningRequest: StartScanning) {
        // Any early return here leaves the request in activeScanningRequests without a scanning
        // status.
        val marker = scanningRequest.trackableDefinition.marker2d ?: return
        val session = arSceneView.session ?: return
        val config = session.config ?: return
        // The database is read now; the image is added to this one, or to a new database if the
        // session has none.
        val imageDatabase = config.augmentedImageDatabase
        val requestId = scanningRequest.requestId

        // The file is opened on the io scheduler, decoded on the computation scheduler, and the
        // session is reconfigured back on the main thread.
        Single.just(marker.file)
            .observeOn(Schedulers.io())
            .flatMap { filePath ->
                lanvarioFileInputStream(requireContext(), filePath)
            }
            .observeOn(Schedulers.computation())
            .map { inputStream -> inputStream.use { BitmapFactory.decodeStream(it) } }
            .map { bitmap ->
                (imageDatabase ?: AugmentedImageDatabase(session)).apply {
                    // The image's name is its file path, which updateTrackables matches against
                    // the definition.
                    addImage(marker.file, bitmap)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    Log.e(TAG, "Error preparing 2d marker image", error)
                    activeScanningRequests.remove(requestId)
                    cleanupTrackingConfiguration(scanningRequest.trackableDefinition)
                    viewModel.fulfillScanningRequest(requestId, TrackableScanningStatus.ERROR)
                },
                onSuccess = { database ->
                    session.config?.apply {
                        // The database goes into the current config, so plane finding modes set by
                        // other requests are kept.
                        augmentedImageDatabase = database
                        session.configure(this)
                    }
                    viewModel.fulfillScanningRequest(requestId)

                    Log.i(TAG, "Configured 2D marker scanning... file: ${marker.file}")
                }
            )
            .addTo(compositeDisposable)
    }

    private fun configureMarker3dTracking(scanningRequest: StartScanning) {
        // 3D markers get an immediate ERROR status, but the request stays in
        // activeScanningRequests until it is stopped.
        viewModel.fulfillScanningRequest(scanningRequest.requestId, TrackableScanningStatus.ERROR)
        Log.w(TAG,
            "Could not configure tracking for scanning request as 3d Marker type is not yet supported"
        )
    }

    /**
     * Fulfills a plane scanning request, and configures the related tap for plane event.
     */
    private fun configurePlaneTracking(scanningRequest: StartScanning) {
        // Without plane data, the method returns without any scanning status.
        val planeDefinition = scanningRequest.trackableDefinition.plane ?: return

        val scanningPlaneFindingMode = toPlaneFindingMode(planeDefinition)
        // A definition that maps to DISABLED also returns before the tap listener is set and
        // before the request is fulfilled.
        if (scanningPlaneFindingMode == Config.PlaneFindingMode.DISABLED) {
            // No more work to be done to configure plane scanning. No plane finding mode to add.
            return
        }

        arSceneView.session?.apply {
            // The current session config is used, so this request's mode is added to the modes
            // and image database already configured.
            config?.also { sessionConfig ->
                sessionConfig.planeFindingMode = sessionConfig.planeFindingMode.add(scanningPlaneFindingMode)
                // The session config is updated in place, so the database and plane modes from
                // other requests stay configured.
                configure(sessionConfig)
            }
        }

        // The base fragment holds one plane tap listener, so each plane request replaces the
        // previous, equivalent one.
        setOnTapArPlaneListener(BaseArFragment.OnTapArPlaneListener { hit, plane, _ ->
            val trackableId = trackableToIdMap.getOrPut(plane,
                { TrackableType.PLANE.createPlatformTrackableId() })
            // A tapped plane is registered even if updateTrackables has not reported it yet, so an
            // anchor can be requested on it right away.
            trackableMap[trackableId] = plane
            viewModel.planeTapped(toPlatformTrackable(plane, trackableId).let { trackable ->
               TapEvent(trackable, hit.hitPose.toPlatformPose())
            })
        })

        viewModel.fulfillScanningRequest(scanningRequest.requestId)
    }

    internal fun handleSceneUpdate(operation: ArNodeOperation) {
        // Nodes are added or removed by name under a parent path; see findNodeParent for how paths
        // are resolved.
        when (operation) {
            is ArNodeOperation.AddNode -> {
                val node = when (operation.type) {
                    ELEMENT_GROUP -> createElementGroupNode()
                    FOCAL_POINT -> createFocalPointNode()
                    CATALOG -> createCatalogItemNode(operation)
                }.also {
                    // The name set here is what parent paths, onTap and removeNodeFromParent use
                    // to find the node.
                    it.name = operation.name
                    applyPresentationsToNode(operation.presentations, it)
                }

                // If the parent path cannot be resolved, the node is built and subscribed but
                // never enters the scene.
                addNodeToParent(node, operation.parent)
            }
            is ArNodeOperation.RemoveNode -> removeNodeFromParent(operation.name, operation.parent)
        }
    }

    private fun createElementGroupNode() = Node().also {
        // An editor, when present, prepares the empty node as a container for grouped elements.
        arEditor?.prepareContainer(it)
    }

    private fun createFocalPointNode() = Node().also {
        // The newest focal point node becomes the target that updateOffscreenIndicator follows.
        focalPointNode = it
        arEditor?.renderFocalPoint(it)
    }

    private fun createCatalogItemNode(operation: ArNodeOperation.AddNode): BaseNode<*> {
        // Node types that take presentations receive only the presentations of their own
        // Presentation class.
        val node = when (val catalogItem = operation.catalogItem?.type) {
            is CatalogItem.Type.Image2d -> Image2dNode(catalogItem.value)
            is CatalogItem.Type.PickList -> PickListNode(catalogItem.value,
                operation.presentations.filterIsInstance<PickListNode.Presentation>())
            is CatalogItem.Type.Model3d -> Model3dNode(catalogItem.value,
                operation.presentations.filterIsInstance<Model3dNode.Presentation>())
            is CatalogItem.Type.Text -> TextNode(catalogItem.value,
                operation.presentations.filterIsInstance<TextNode.Presentation>())
            is CatalogItem.Type.Movie2d -> Movie2dNode(catalogItem.value)
            is CatalogItem.Type.Measure -> TODO("Measure node is not supported yet")
            is CatalogItem.Type.Arrow -> ArrowNode(operation.presentations.filterIsInstance<ArrowNode.Presentation>())
            // This covers both a missing catalog item and one without a type.
            null -> throw MissingCatalogItemTypeException()
        }

        // Reaching here means the catalog item was non-null, since otherwise its type would have
        // been null and the method would have thrown above.
        node.billboard = operation.catalogItem.billboard
        node.onCamera = operation.catalogItem.onCamera
        // Taps on catalog nodes go to onTap in this fragment.
        node.setOnTapListener(this)

        return node
    }

    private fun applyPresentationsToNode(
        nodePresentations: Observable<NodePresentation>,
        node: Node
    ) {
        // Each presentation produces a transform relative to the node; on-camera BaseNodes have
        // theirs converted from screen-relative values into camera-local coordinates.
        nodePresentations.flatMapSingle { presentation -> presentation.toTransform(node) }
            .map { transform ->
                if (node is BaseNode<*> && node.onCamera) {
                    return@map transform.convertForCamera()
                }
                return@map transform
            }
            .also {
                // The subscription is tied to the node through subscribeWhileActive; of each
                // transform, only the position is applied.
                subscribeWhileActive(node, it,
                    { error -> Log.e(TAG, "Error applying presentation to node ${node.name}", error) },
                    { transform -> node.localPosition = transform.position() })
            }
    }

    /**
     * Reads x and y as fractions of the view size and z as a distance along the camera ray. For
     * example, in a 1080x1920 view, (0.5, 0.5, 1) becomes the screen point (540, 960), then the
     * point 1 unit along the ray through it, expressed in camera-local coordinates.
     */
    private fun Transform.convertForCamera(): Transform {
        val scene = arSceneView.scene
        val camera = scene.camera
        val translation = position()
        // Without a fragment view there are no dimensions to scale by, so the transform is
        // returned unchanged.
        val screenPoint = (view ?: return this).let {
            Vector3(
                it.width * translation.x,
                it.height * translation.y,
                translation.z
            )
        }
        val ray = camera.screenPointToRay(screenPoint.x, screenPoint.y)
        val position = ray.getPoint(translation.z)
        val localPos = camera.worldToLocalPoint(position)
        // Only the position changes; the other transform fields are copied as they are.
        return copy(position = listOf(localPos.x, localPos.y, localPos.z))
    }

    /**
     * A path whose first name is ON_CAMERA_ANCHOR_ID starts at the camera child node; any other
     * path starts at the scene root, for example an anchor id followed by a group name. An empty
     * path makes the [0] index throw.
     */
    private fun findNodeParent(nodeParentPath: List<String>): NodeParent? {
        val (rest, parent) = when {
            nodeParentPath[0] == ArController.ON_CAMERA_ANCHOR_ID
            -> {
                val parent = arSceneView.scene.camera
                    .findByName(ArController.ON_CAMERA_ANCHOR_ID)
                    ?: error("On camera anchor node should always exist.")

                nodeParentPath.drop(1) to parent
            }
            else
            -> {
                nodeParentPath to arSceneView.scene
            }
        }

        // Walks one child name at a time; once a name is missing the walk logs a warning and stays
        // null to the end, so the caller gets null.
        return rest.fold(parent as NodeParent?) { parentNode, nodeName ->
            parentNode?.children
                ?.find { childNode -> childNode.name == nodeName }
                .also {
                    if (it == null)
                        Log.w(
                            TAG, "Unknown node name '$nodeName' in the parent path: " +
                                "${ nodeParentPath.joinToString() }")
                }
        }
    }

    private fun addNodeToParent(childNode: Node, parent: List<String>) {
        // A null parent from findNodeParent means the child is dropped without being added.
        findNodeParent(parent)?.addChild(childNode)
    }

    private fun removeNodeFromParent(nodeName: String, parent: List<String>) {
        // An unresolved parent has already been logged by findNodeParent, so this returns quietly.
        val parentNode = findNodeParent(parent) ?: return
        parentNode.children.find { it.name == nodeName }
            ?.also {
                // Detaching from the parent removes the node and its children from the scene.
                it.setParent(null)
            }
            ?: Log.w(TAG, "Could not find child node '$nodeName' attached to parent " +
                "${parent.joinToString()}")
    }

    override fun onTap(hit: HitTestResult, event: MotionEvent) {
        // The sequence is lazy, so hitTestAll runs only when the directly tapped node has no
        // usable name; the first node with a non-blank name wins.
        val node = sequence {
            yield(hit)
            yieldAll(arSceneView.scene.hitTestAll(event))
        }.firstOrNull { it.node?.name?.isNotBlank() ?: false }?.node

        node?.run {
            // The node name is reported as the tapped element's id.
            val id = ElementId(name)
            Log.i(TAG, "Tapped element: $name")
            viewModel.elementTapped(id)
        }
    }

    private fun updateOffscreenIndicator() {
        // skip unless there is a focal point node registered and the offscreen indicator view
        // has been created along with the layout
        val indicatorView = offscreenIndicator ?: return
        val focalPoint = focalPointNode ?: return

        // The fragment's view size serves as the screen size for projection and clamping.
        val screenWidth = view?.width ?: return
        val screenHeight = view?.height ?: return

        val camera = arSceneView.scene.camera
        val focalPointPos = focalPoint.worldPosition

        // compute where the focal point will project into screen space
        val projected2d = camera.worldToScreenPoint(focalPointPos)

        // determine if the point is within the visible screen space
        val onscreen = 0 <= projected2d.x && projected2d.x <= screenWidth &&
                0 <= projected2d.y && projected2d.y <= screenHeight

        // determine whether the focal point is in front or behind the camera
        val towardsPoint = Vector3.subtract(focalPointPos, camera.worldPosition)
        // The camera looks along the opposite of its back vector, so a negative dot product means
        // the focal point is in front of the camera. For example, a point straight ahead gives
        // roughly -distance.
        val alignment = Vector3.dot(camera.back, towardsPoint)
        val facingPoint = alignment < 0

        // The indicator is hidden only when the point is both inside the screen and in front of
        // the camera.
        if (onscreen && facingPoint) {
            indicatorView.visibility = View.GONE
        } else {
            // A point behind the camera projects mirrored, so its coordinates are flipped around
            // the screen to point the indicator the right way.
            var x = if (facingPoint) projected2d.x else screenWidth - projected2d.x
            var y = if (facingPoint) projected2d.y else screenHeight - projected2d.y
            val middlePoint = Vector3(screenWidth / 2f, screenHeight / 2f, 0f)

            // determine the angle between the vector from the center of the screen to the projected
            // point (which is calculated even if the projection isn't onscreen) and the positive
            // horizontal vector
            val deltaX = (x - middlePoint.x).toDouble()
            val deltaY = (y - middlePoint.y).toDouble()
            // atan2 gives the direction from the screen centre toward the point, in radians
            // between -π and π.
            val radians = atan2(deltaY, deltaX)

            // A point that projects onscreen while behind the camera is pushed out along that
            // direction by half the screen diagonal. For a 1080x1920 view, the centre is (540,
            // 960) and the distance is about 1101, which lands past the edge.
            if (onscreen) {
                x = (middlePoint.length() * cos(radians)).toFloat() + middlePoint.x
                y = (middlePoint.length() * sin(radians)).toFloat() + middlePoint.y
            }

            var degrees = Math.toDegrees(radians)
            // Negative angles are shifted into 0..360, so -90 becomes 270.
            if (degrees < 0)
                degrees += 360.0

            indicatorView.visibility = View.VISIBLE
            // Clamping keeps the whole indicator inside the screen, pinning it to the edge nearest
            // the target.
            indicatorView.x = MathUtils.clamp(x, 0f, screenWidth.toFloat() - indicatorView!!.width)
            indicatorView.y = MathUtils.clamp(y, 0f, screenHeight.toFloat() - indicatorView!!.height)
            // The view's rotation follows the angle, so the indicator turns toward the focal
            // point.
            indicatorView.rotation = degrees.toFloat()
        }
    }

    companion object {
        /**
         * Log tag shared by every message in this fragment.
         */
        val TAG: String = ArFragment::class.java.simpleName

        const val OFFSET_NODE_SCALE = 0.5f

        // Development-only flags.
        private const val SHOW_NODE_ORIGIN = false
        private const val EDITOR_MODE = false
    }
}
