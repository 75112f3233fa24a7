/*
 * Links the AR screen to the room's AR and room controllers, both taken from the
 * dependency-injection room scope. Scene updates from the AR controller become ordered node add
 * and remove operations. Each node is addressed by a path of parent ids plus its own id: groups
 * sit under an anchor, while elements and focal points sit under an anchor and a group. Element
 * presentations are resolved lazily, looking up room strings for text and pick lists. The other
 * public methods and streams pass tracking, scanning, tap, streemshot, video and camera-frame
 * calls straight through to one of the two controllers.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.google.ar.core.PointCloud
import com.google.ar.core.TrackingFailureReason
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.orDefault
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.model.proto.Presentation
import pro.lanvario.model.proto.WallItem
import pro.lanvario.model.proto.orDefault
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.RoomStringId
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.ArSceneUpdate
import pro.lanvario.sdk.internal.ar.ArTrackingUpdate
import pro.lanvario.sdk.internal.ar.TapEvent
import pro.lanvario.sdk.internal.ar.convertToProtoReason
import pro.lanvario.sdk.internal.ar.toPlatformTrackableList
import pro.lanvario.sdk.internal.ar.nodes.ArrowNode
import pro.lanvario.sdk.internal.ar.nodes.Model3dNode
import pro.lanvario.sdk.internal.ar.nodes.NodePresentation
import pro.lanvario.sdk.internal.ar.nodes.PickListNode
import pro.lanvario.sdk.internal.ar.nodes.TextNode
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.zip
import pro.lanvario.sdk.internal.remotestreem.VideoCapturer
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.wall.TypedWallItem

/**
 * Every dependency is resolved from the ROOM scope while the object is built, so that scope must
 * already be open before the factory creates an instance.
 */
internal class ArViewModel private constructor() : ViewModel(), LanvarioKoinComponent {

    /**
     * Property initializers run in declaration order, so this scope lookup must stay above the two
     * controller fields that read from it.
     */
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val arController: ArController = roomScope.get()
    private val roomController: RoomController = roomScope.get()

    /**
     * Passed through unchanged from the AR controller, with no operators applied here.
     */
    val trackingUpdates: Observable<ArTrackingUpdate> = arController.trackingUpdates

    /**
     * Exposed straight from the room controller; subscribers get whatever that stream emits.
     */
    val remoteLanvarioActive: Observable<Boolean> = roomController.remoteLanvarioActive

    val streemshotRequest: Observable<TypedWallItem<WallItem.StreemshotRequest>> =
        roomController.streemshotRequest

    /**
     * concatMap subscribes to each update's inner stream only after the previous one completes, so
     * operations come out in the same order as the updates. An element's AddNode waits on its
     * catalog lookup, and later updates wait behind it. An error from any inner stream ends sceneUpdates.
     */
    val sceneUpdates: Observable<ArNodeOperation> =
        arController.sceneUpdates.concatMap {
            // The when is the lambda's result, so it must cover every update type; a new scene
            // update kind needs its own branch here or the code will not compile.
            when (it) {
                is ArSceneUpdate.AddGroup -> addGroupNode(it)
                is ArSceneUpdate.RemoveGroup -> removeGroupNode(it)
                is ArSceneUpdate.AddFocalPoint -> addFocalPointNode(it)
                is ArSceneUpdate.RemoveFocalPoint -> removeFocalPointNode(it)
                is ArSceneUpdate.AddElement -> addElementNode(it)
                is ArSceneUpdate.RemoveElement -> removeElementNode(it)
            }
        }

    /**
     * A group hangs directly off its anchor. For anchor "a1" and group "g1" this gives path ["a1"]
     * and id "g1", which is the parent path ["a1", "g1"] that elements and focal points later use.
     * With no offset, the presentation stream is empty rather than null.
     */
    private fun addGroupNode(addGroup: ArSceneUpdate.AddGroup): Observable<ArNodeOperation.AddNode> =
        Observable.just(
            ArNodeOperation.AddNode(
                path = listOf(addGroup.path.anchorId),
                id = addGroup.path.elementGroupId,
                type = ArNodeType.ELEMENT_GROUP,
                element = null,
                presentation = addGroup.offset?.let { offset ->
                    Observable.just(
                        NodePresentation(
                            offset
                        )
                    )
                } ?: Observable.empty()
            )
        )

    /**
     * Uses the same path and id that addGroupNode builds, so it targets the node that call
     * created.
     */
    private fun removeGroupNode(removeGroup: ArSceneUpdate.RemoveGroup): Observable<ArNodeOperation.RemoveNode> {
        return Observable.just(
            ArNodeOperation.RemoveNode(path = listOf(removeGroup.path.anchorId), id = removeGroup.path.elementGroupId)
        )
    }

    /**
     * The focal point sits one level under the group with the fixed id FOCAL_POINT_NODE_NAME.
     * Because of this, each group can hold only one focal point node. Its x, y and z values go
     * into the Transform as a three-value list.
     */
    private fun addFocalPointNode(addFocal: ArSceneUpdate.AddFocalPoint): Observable<ArNodeOperation.AddNode> {
        return Observable.just(
            ArNodeOperation.AddNode(
                path = listOf(addFocal.path.anchorId, addFocal.path.elementGroupId),
                id = FOCAL_POINT_NODE_NAME,
                type = ArNodeType.FOCAL_POINT,
                element = null,
                presentation = Observable.just(
                    NodePresentation(
                        Transform(listOf(addFocal.focalPoint.x, addFocal.focalPoint.y, addFocal.focalPoint.z))
                    )
                )
            )
        )
    }

    /**
     * Hands the captured image and its optional AR context to the room controller unchanged. The
     * pose, feature points and intrinsics default to null when the caller has none.
     */
    fun uploadStreemshot(
        streemshotRequest: TypedWallItem<WallItem.StreemshotRequest>,
        imageData: ByteArray,
        pose: Pose? = null,
        featurePoints: List<Point>? = null,
        cameraIntrinsics: CameraIntrinsics? = null,
        imageDimensions: Size
    ) = roomController.uploadStreemshot(
        streemshotRequest,
        imageData,
        pose,
        featurePoints,
        cameraIntrinsics,
        imageDimensions
    )

    /**
     * Forwards a revised streemshot image, linked to the wall item it answers. The AR element list
     * is optional.
     */
    fun uploadStreemshotRevision(
        streemshotId: String,
        inResponseToWallItemId: String,
        arElements: List<WallItem.StreemshotRevision.ARElement>? = null,
        streemshotRevision: ByteArray
    ) = roomController.uploadStreemshotRevision(
        streemshotId,
        inResponseToWallItemId,
        arElements,
        streemshotRevision
    )

    /**
     * Mirrors addFocalPointNode's path and fixed id, so it removes exactly the focal point added
     * for that anchor and group.
     */
    private fun removeFocalPointNode(addFocal: ArSceneUpdate.RemoveFocalPoint): Observable<ArNodeOperation.RemoveNode> {
        return Observable.just(
            ArNodeOperation.RemoveNode(
                path = listOf(addFocal.path.anchorId, addFocal.path.elementGroupId),
                id = FOCAL_POINT_NODE_NAME
            )
        )
    }

    /**
     * The AddNode is emitted only after the catalog lookup finishes, and a lookup error reaches
     * sceneUpdates. The presentation stream is not subscribed here; each presentation is converted
     * only when the consumer subscribes. flatMapSingle emits results as they finish, so a text
     * presentation waiting on strings can come after a later arrow presentation.
     */
    private fun addElementNode(arElement: ArSceneUpdate.AddElement): Observable<ArNodeOperation.AddNode> =
        arController.getCatalogItem(arElement.catalogId)
            .map { catalogItem ->
                ArNodeOperation.AddNode(
                    path = listOf(arElement.path.anchorId, arElement.path.elementGroupId),
                    id = arElement.elementId,
                    type = ArNodeType.CATALOG,
                    element = catalogItem,
                    presentation = arElement.presentations.flatMapSingle { convertToNodePresentation(it) }
                )
            }.toObservable()

    // Resolves the room strings a presentation refers to and builds the matching node presentation.
    internal fun convertToNodePresentation(arElementPresentation: Presentation): Single<NodePresentation> = when (val type = arElementPresentation.type) {
        is Presentation.Type.Arrow -> Single.just<NodePresentation>(
            ArrowNode.Presentation(
                transform = arElementPresentation.transform.orDefault(),
                color = type.value.color
            )
        )
        is Presentation.Type.Model3d -> Single.just<NodePresentation>(
            Model3dNode.Presentation(
                transform = arElementPresentation.transform.orDefault(),
                animation = type.value.animation.orDefault()
            )
        )
        is Presentation.Type.PickList -> type.value.options
            .map { option -> roomController.getRoomStringContent(RoomStringId(option.textId)).map { PickListNode.Presentation.Option(it, option.hideInfoButton) } }
            .zip()
            .map { options ->
                PickListNode.Presentation(
                    arElementPresentation.transform.orDefault(),
                    options
                )
            }
        is Presentation.Type.Text -> Singles.zip(
            roomController.getRoomStringContent(RoomStringId(type.value.titleId)),
            roomController.getRoomStringContent(RoomStringId(type.value.contentId))
        ) { title, content ->
            TextNode.Presentation(
                arElementPresentation.transform.orDefault(),
                title,
                content
            )
        }
        else -> Single.just<NodePresentation>(
            NodePresentation(transform = arElementPresentation.transform.orDefault())
        )
    }

    /**
     * Shares the anchor and group path with addElementNode and uses the element id, so the same
     * element maps to the same node.
     */
    private fun removeElementNode(arElement: ArSceneUpdate.RemoveElement): Observable<ArNodeOperation.RemoveNode> =
        Observable.just(
            ArNodeOperation.RemoveNode(
                path = listOf(arElement.path.anchorId, arElement.path.elementGroupId),
                id = arElement.elementId
            )
        )

    /**
     * When no status is given, the request is marked as SCANNING.
     */
    fun fulfillScanningRequest(requestId: String, scanningStatus: TrackableScanningStatus = TrackableScanningStatus.SCANNING) =
        arController.updateScanningStatus(requestId, scanningStatus)

    fun removeScanningStatus(requestId: String) =
        arController.removeScanningStatus(requestId)

    fun updateAnchorStatus(anchorId: String, status: AnchorTrackingStatus) =
        arController.updateAnchorStatus(anchorId, status)

    /**
     * The platform failure reason is converted only when present; a null reason is passed on as
     * null.
     */
    fun updateCameraStatus(
        status: CameraTrackingStatus,
        reason: TrackingFailureReason? = null,
        worldMappingStatus: WorldMappingStatus? = null
    ) = arController.updateSessionStatus(status, reason?.convertToProtoReason(), worldMappingStatus)

    /**
     * Hands the tap to the AR controller unchanged.
     */
    fun planeTapped(tappedPlane: TapEvent) =
        arController.planeTapped(tappedPlane)

    /**
     * The element id is passed on as is.
     */
    fun elementTapped(elementId: String) = arController.onElementTapped(elementId)

    /**
     * Video track publishing and unpublishing are handled entirely by the room controller; the
     * capturer is passed through untouched.
     */
    fun publishTracks(videoCapturer: VideoCapturer) = roomController.publishTracks(videoCapturer)

    fun unpublishTracks() = roomController.unpublishTracks()

    /**
     * Forwards the camera frame info to the room as given.
     */
    fun sendCameraFrameInfo(cameraFrame: CameraFrame) =
        roomController.sendCameraFrameInfo(cameraFrame)

    /**
     * The platform point cloud is converted into the trackable list form before it reaches the AR
     * controller.
     */
    fun sendFeaturePoints(pointCloud: PointCloud) =
        arController.updateFeaturePoints(pointCloud.toPlatformTrackableList())

    /**
     * Forwards the trackable and the anchor to the AR controller without change.
     */
    fun sendTrackable(trackable: Trackable) =
        arController.sendTrackable(trackable)

    fun sendAnchor(anchor: Anchor) =
        arController.sendAnchor(anchor)

    /**
     * Errors from the AR screen are reported through the room controller.
     */
    fun onException(e: Throwable) {
        roomController.onException(e)
    }

    /**
     * Orientation comes straight from the room controller.
     */
    val orientationValue: Observable<Orientation> = roomController.orientationValue

    /**
     * The constructor is private, so instances come only from this factory.
     */
    companion object : SavedStateAware.Factory<ArViewModel> {
        private val TAG = ArViewModel::class.java.simpleName

        /**
         * The name of the node meant for offsetting a model.
         */
        const val MODEL_OFFSET_NODE_NAME = "__offset__"

        /**
         * The name of the node that marks the focal point.
         */
        const val FOCAL_POINT_NODE_NAME = "__focal_point__"

        /**
         * Both bundles are ignored, so each instance starts fresh and its state comes from the
         * room scope's controllers.
         */
        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?) = ArViewModel()
    }
}
