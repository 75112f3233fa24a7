/*
 * Adapts the room's AR and room controllers for the AR screen. It resolves both controllers lazily
 * from the session, exposes their event streams, and turns the AR controller's scene updates into
 * node add and remove operations for the view to apply. Catalog elements are resolved to catalog
 * items, and their presentations become typed node presentations, with room string lookups for
 * pick lists and text. Calls from the view, such as status changes, taps, tracks, frames,
 * trackables and anchors, go to whichever controller instance has been captured. Until some
 * subscription has delivered that controller, these calls do nothing, and feature points are
 * thinned before they are forwarded.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.lifecycle.ViewModel
import com.google.ar.core.PointCloud
import com.google.ar.core.TrackingFailureReason
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.subjects.BehaviorSubject
import kotlin.math.ceil
import kotlin.math.log10
import pro.lanvario.ar.sceneform.Scene
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.orDefault
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.Presentation
import pro.lanvario.model.proto.WallItem
import pro.lanvario.model.proto.orDefault
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.nodes.ArrowNode
import pro.lanvario.sdk.internal.ar.nodes.MeasureNode
import pro.lanvario.sdk.internal.ar.nodes.Model3dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.nodes.PickListNode
import pro.lanvario.sdk.internal.ar.nodes.TextNode
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.convertToProtoReason
import pro.lanvario.sdk.internal.extensions.distanceTo
import pro.lanvario.sdk.internal.extensions.toPlatformTrackableList
import pro.lanvario.sdk.internal.extensions.zip
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ArSceneUpdate
import pro.lanvario.sdk.internal.model.ArTrackingUpdate
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.sdk.internal.model.RoomStringId
import pro.lanvario.sdk.internal.model.TapEvent
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * The constructor is private, so instances come only from the companion factory.
 */
internal class ArViewModel private constructor() : ViewModel(), LanvarioKoinComponent {
    /**
     * Assigned in init from Koin; it supplies the room scope, the room controller and the
     * orientation stream.
     */
    private val sessionController: SessionController

    /**
     * A cold Single: each subscription runs the scope lookup again, and doOnSuccess stores the
     * result in _arController.
     */
    private val arController: Single<ArController>
    private val roomController: Single<RoomController>
    /**
     * Filled only as a side effect of subscribing to the matching Single. The forwarding methods
     * call through with ?. so they silently do nothing while these are still null.
     */
    private var _arController: ArController? = null
    private var _roomController: RoomController? = null

    val trackingUpdates: Observable<ArTrackingUpdate>
    val remoteLanvarioActive: Observable<Boolean>
    val alwaysSendFramesUpright: Observable<Boolean>
    val streemshotRequest: Observable<TypedWallItem<WallItem, WallItem.StreemshotRequest>>
    val arrowTapEvents: Observable<MotionEvent>
    val arrowMotionEvents: Observable<MotionEvent>

    /**
     * Starts as true so the tool view shows before any picture-in-picture callback arrives.
     */
    private val _showToolView: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)
    val showToolView: Observable<Boolean> get() = _showToolView

    /**
     * The factory ignores both bundles, so no arguments or saved state reach the new instance.
     */
    companion object : SavedStateAware.Factory<ArViewModel> {
        val TAG: String = ArViewModel::class.java.simpleName
        const val MODEL_OFFSET_NODE_NAME = "__offset__"
        /**
         * A fixed name, so the focal point node of a group can be removed by name under the same
         * anchor and group path.
         */
        const val FOCAL_POINT_NODE_NAME = "__focal_point__"

        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): ArViewModel =
            ArViewModel()
    }

    /**
     * This block runs before the sceneUpdates and orientationValue initializers below, because
     * Kotlin runs initializers and init blocks in declaration order. Those properties read
     * arController and sessionController, so moving them above this block would make them read
     * fields that are not assigned yet.
     */
    init {
        sessionController = getKoin().get()
        arController = sessionController.roomScope
            .map { scope -> scope.get<ArController>() }
            .doOnSuccess { _arController = it }
        roomController = sessionController.roomController
            .doOnSuccess { _roomController = it }

        trackingUpdates = arController.flatMapObservable { it.trackingUpdates }
        remoteLanvarioActive = roomController.flatMapObservable { it.remoteLanvarioActive }
        // First switches to the remote controller, then merges the flag stream of every controller
        // emitted.
        alwaysSendFramesUpright = roomController
            .flatMapObservable { it.remoteLanvarioController }
            .flatMap { it.alwaysSendFramesUpright }
        streemshotRequest = roomController.flatMapObservable { it.streemshotRequest }
        arrowTapEvents = roomController.flatMapObservable { it.arrowTapEvents }
        arrowMotionEvents = roomController.flatMapObservable { it.arrowMotionEvents }
    }

    fun onSystemPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Entering picture-in-picture (true) hides the tool view (false), and leaving it shows the
        // view again.
        _showToolView.onNext(!isInPictureInPictureMode)
    }

    /**
     * Maps each scene update type to its node operation. flatMap merges the results, so an
     * AddElement, which waits for its catalog item, can be emitted after operations that came from
     * later updates.
     */
    val sceneUpdates: Observable<ArNodeOperation> = arController
        .flatMapObservable { it.sceneUpdates }
        .flatMap { update ->
            when (update) {
                is ArSceneUpdate.AddGroup -> addGroupNode(update)
                is ArSceneUpdate.RemoveGroup -> removeGroupNode(update)
                is ArSceneUpdate.AddFocalPoint -> addFocalPointNode(update)
                is ArSceneUpdate.RemoveFocalPoint -> removeFocalPointNode(update)
                is ArSceneUpdate.AddElement -> addElementNode(update)
                is ArSceneUpdate.RemoveElement -> removeElementNode(update)
            }
        }

    /**
     * Group nodes hang directly under their anchor. They get one presentation only when an offset
     * is set; otherwise the presentation stream is empty.
     */
    private fun addGroupNode(update: ArSceneUpdate.AddGroup): Observable<ArNodeOperation.AddNode> =
        Observable.just(
            ArNodeOperation.AddNode(
                parent = listOf(update.path.anchorId.value),
                name = update.path.elementGroupId.value,
                type = ArNodeType.ELEMENT_GROUP,
                catalogItem = null,
                presentations = update.offset?.let { Observable.just(NodePresentation(it)) } ?: Observable.empty()
            )
        )

    private fun removeGroupNode(update: ArSceneUpdate.RemoveGroup): Observable<ArNodeOperation.RemoveNode> =
        Observable.just(
            ArNodeOperation.RemoveNode(
                parent = listOf(update.path.anchorId.value),
                name = update.path.elementGroupId.value
            )
        )

    /**
     * The focal point sits under the anchor and group path, and its x, y and z coordinates are
     * wrapped into a Transform for its one presentation.
     */
    private fun addFocalPointNode(update: ArSceneUpdate.AddFocalPoint): Observable<ArNodeOperation.AddNode> =
        Observable.just(
            ArNodeOperation.AddNode(
                parent = listOf(
                    update.path.anchorId.value,
                    update.path.elementGroupId.value
                ),
                name = FOCAL_POINT_NODE_NAME,
                type = ArNodeType.FOCAL_POINT,
                catalogItem = null,
                presentations = Observable.just(
                    NodePresentation(
                        Transform(
                            listOf(
                                update.focalPoint.x,
                                update.focalPoint.y,
                                update.focalPoint.z
                            )
                        )
                    )
                )
            )
        )

    /**
     * Returns null without doing anything when no room controller has been captured yet.
     */
    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem, WallItem.StreemshotRequest>,
        imageData: ByteArray,
        streemshot: WallItem.Streemshot
    ): Unit? = _roomController?.uploadStreemshot(streemshotRequest, imageData, streemshot)

    fun uploadStreemshotRevision(
        streemshotId: String,
        inResponseToWallItemId: String,
        arElements: List<WallItem.ARElement>? = null,
        streemshotRevision: ByteArray
    ): Unit? = _roomController?.uploadStreemshotRevision(
        streemshotId,
        inResponseToWallItemId,
        arElements,
        streemshotRevision
    )

    private fun removeFocalPointNode(update: ArSceneUpdate.RemoveFocalPoint): Observable<ArNodeOperation.RemoveNode> =
        Observable.just(
            ArNodeOperation.RemoveNode(
                parent = listOf(
                    update.path.anchorId.value,
                    update.path.elementGroupId.value
                ),
                name = FOCAL_POINT_NODE_NAME
            )
        )

    /**
     * Each call subscribes to arController again and fetches the catalog item for the update's
     * catalog id. The node's presentations are converted lazily, one Single per emitted
     * presentation. Because flatMapSingle merges results, they arrive in completion order, which
     * can differ from input order when string lookups finish at different times.
     */
    private fun addElementNode(update: ArSceneUpdate.AddElement): Observable<ArNodeOperation.AddNode> =
        arController
            .flatMap { it.getCatalogItem(update.catalogId) }
            .map {
                Log.d(TAG, "addElementNode: adding catalogItem id=${it.id}: $it")
                ArNodeOperation.AddNode(
                    parent = listOf(
                        update.path.anchorId.value,
                        update.path.elementGroupId.value
                    ),
                    name = update.elementId.value,
                    type = ArNodeType.CATALOG,
                    catalogItem = it,
                    presentations = update.presentations.flatMapSingle<NodePresentation>(::convertToNodePresentation)
                )
            }
            .toObservable()

    /**
     * Pick lists and text need room string lookups and finish asynchronously, while measure, arrow
     * and 3D model presentations are built at once. Any other type gets a plain NodePresentation
     * that carries only its transform.
     */
    private fun convertToNodePresentation(arElementPresentation: Presentation): Single<out NodePresentation> =
        when (val type = arElementPresentation.type) {
            is Presentation.Type.PickList -> {
                // Makes one string lookup per option and pairs each option's text with its
                // hideInfoButton flag. The zip extension then combines these Singles into one
                // Single of the option list.
                type.value.options
                    .map { option ->
                        roomController
                            .flatMap { it.getRoomStringContent(RoomStringId(option.textId)) }
                            .map { optionText ->
                                PickListNode.Presentation.Option(
                                    optionText,
                                    option.hideInfoButton
                                )
                            }
                    }
                    .zip()
                    .map { optionPresentations ->
                        PickListNode.Presentation(
                            arElementPresentation.transform.orDefault(),
                            optionPresentations,
                            type.value.themeOverride
                        )
                    }
            }
            is Presentation.Type.Text -> {
                // Title and content are looked up separately, and each lookup subscribes to
                // roomController on its own. Singles.zip waits for both and fails if either lookup
                // fails.
                val title = roomController.flatMap { it.getRoomStringContent(RoomStringId(type.value.titleId)) }
                val content = roomController.flatMap { it.getRoomStringContent(RoomStringId(type.value.contentId)) }
                Singles.zip(title, content) { t: String, c: String ->
                    TextNode.Presentation(
                        arElementPresentation.transform.orDefault(),
                        t,
                        c,
                        type.value.themeOverride
                    )
                }
            }
            is Presentation.Type.Measure -> Single.just(
                MeasureNode.Presentation(
                    arElementPresentation.transform.orDefault(),
                    type.value.vertex2Position,
                    type.value.units
                )
            )
            is Presentation.Type.Arrow -> Single.just(
                ArrowNode.Presentation(
                    arElementPresentation.transform.orDefault(),
                    type.value.color
                )
            )
            is Presentation.Type.Model3d -> Single.just(
                Model3dNode.Presentation(
                    arElementPresentation.transform.orDefault(),
                    type.value.animation.orDefault()
                )
            )
            else -> Single.just(
                NodePresentation(
                    arElementPresentation.transform.orDefault()
                )
            )
        }

    private fun removeElementNode(update: ArSceneUpdate.RemoveElement): Observable<ArNodeOperation.RemoveNode> =
        Observable.just(
            ArNodeOperation.RemoveNode(
                parent = listOf(
                    update.path.anchorId.value,
                    update.path.elementGroupId.value
                ),
                name = update.elementId.value
            )
        )

    /**
     * The status defaults to SCANNING when the caller gives none.
     */
    fun fulfillScanningRequest(
        requestId: String,
        status: TrackableScanningStatus = TrackableScanningStatus.SCANNING
    ) {
        _arController?.updateScanningStatus(requestId, status)
    }

    fun removeScanningStatus(requestId: String) {
        _arController?.removeScanningStatus(requestId)
    }

    fun updateAnchorStatus(anchorId: AnchorId, status: AnchorTrackingStatus) {
        _arController?.updateAnchorStatus(anchorId, status)
    }

    fun updateCameraStatus(
        status: CameraTrackingStatus,
        reason: TrackingFailureReason? = null,
        worldMappingStatus: WorldMappingStatus? = null
    ) {
        // The platform failure reason is converted to its proto form only when one is given;
        // otherwise null is passed on.
        _arController?.updateSessionStatus(
            status,
            reason?.convertToProtoReason(),
            worldMappingStatus
        )
    }

    /**
     * This initializer sits after init, so sessionController is already assigned when it runs.
     */
    val orientationValue: Observable<Orientation> = sessionController.orientationValue

    fun sendArrowTapEvent(tapEvent: MotionEvent, scene: Scene) {
        _arController?.sendArrowTapEvent(tapEvent, scene)
    }

    fun sendArrowMotionEvent(event: MotionEvent, scene: Scene) {
        _arController?.sendArrowMotionEvent(event, scene)
    }

    fun planeTapped(tappedPlane: TapEvent) {
        _arController?.planeTapped(tappedPlane)
    }

    fun elementTapped(elementId: ElementId) {
        _arController?.onElementTapped(elementId)
    }

    fun publishTracks(videoCapturer: VideoCapturer?) {
        _roomController?.publishTracks(videoCapturer)
    }

    fun unpublishTracks() {
        _roomController?.unpublishTracks()
    }

    fun sendCameraFrameInfo(cameraFrame: CameraFrame) {
        _roomController?.sendCameraFrameInfo(cameraFrame)
    }

    /**
     * Points are thinned before forwarding, so the AR controller never receives the raw point
     * cloud.
     */
    fun sendFeaturePoints(pointCloud: PointCloud, cameraPose: Pose) {
        _arController?.updateFeaturePoints(
            removeFeaturePointNoise(pointCloud, cameraPose)
        )
    }

    // Sorts points by distance from the camera (farthest first) and drops the ceil(log10(n)) closest ones.
    private fun removeFeaturePointNoise(featurePointCloud: PointCloud, cameraPose: Pose): List<Trackable> {
        // Pairs each point with its distance from the camera. A point without a pose falls back to
        // the camera pose, so it is measured against the camera itself.
        val featurePoints: MutableList<Pair<Trackable, Double>> = featurePointCloud
            .toPlatformTrackableList()
            .map { featurePoint ->
                featurePoint to cameraPose
                    .distanceTo(
                        featurePoint.pose ?: cameraPose
                    )
            }
            .sortedByDescending { (_, distance) -> distance }
            .toMutableList()

        // Worked examples: 250 points give log10(250) ≈ 2.40, rounded up to 3 removed; 10 points
        // give 1; 11 give 2; a single point gives log10(1) = 0, so nothing is dropped. The size
        // check keeps log10 from being applied to zero.
        val numToRemove: Int =
            if (featurePoints.size > 0) {
                ceil(log10(featurePoints.size.toDouble())).toInt()
            } else {
                0
            }

        // The list is sorted farthest first, so removing from the end drops the closest points.
        // numToRemove never exceeds the size, so the list is never emptied past zero.
        for (i in 0 until numToRemove) {
            featurePoints.removeAt(featurePoints.lastIndex)
        }
        return featurePoints.map { (fp, _) -> fp }
    }

    fun sendTrackable(
        trackable: Trackable,
        trackableDefinition: TrackableDefinition,
        trackableStatus: TrackableStatus
    ) {
        _arController?.sendTrackable(
            trackable,
            trackableDefinition,
            trackableStatus
        )
    }

    fun sendAnchor(anchor: Anchor) {
        _arController?.sendAnchor(anchor)
    }

    /**
     * The error is passed to the room controller, and it is dropped if no room controller has been
     * captured.
     */
    fun onException(e: Throwable) {
        _roomController?.onException(e)
    }
}
