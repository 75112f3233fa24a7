/*
 * Converts between ARCore types, the Sceneform-style scene types and the platform protocol models
 * (poses, transforms, trackables, plane modes, tracking states, camera intrinsics and frames).
 * Most functions are pure mappings, and several are meant to be used in pairs: toPose and
 * toPlatformPose, or Transform.rotation and Node.applyTransform. Every rotation list reader
 * accepts either three Euler angles or a four-value quaternion. The camera-frame helpers rotate a
 * frame's pose, intrinsics and dimensions so that its image reads upright. The last group ties Rx
 * subscriptions to a Node's activation, so a subscription lives only while the node is active.
 */
package pro.lanvario.sdk.internal.extensions

import android.media.Image as ArImage
import android.util.Log
import android.view.MotionEvent
import com.google.ar.core.AugmentedImage as ArCoreAugmentedImage
import com.google.ar.core.CameraIntrinsics as ArCoreCameraIntrinsics
import com.google.ar.core.Config.PlaneFindingMode as ArCorePlaneFindingMode
import com.google.ar.core.Frame
import com.google.ar.core.Plane as ArCorePlane
import com.google.ar.core.Point as ArCorePoint
import com.google.ar.core.PointCloud
import com.google.ar.core.Pose
import com.google.ar.core.Trackable as ArCoreTrackable
import com.google.ar.core.TrackingFailureReason as ArCoreTrackingFailureReason
import com.google.ar.core.TrackingState as ArCoreTrackingState
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.nio.FloatBuffer
import pro.lanvario.ar.sceneform.FrameTime
import pro.lanvario.ar.sceneform.HitTestResult
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose as PlatformPose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.Trackable.Plane as PlatformPlane
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.CameraFrame
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.sdk.internal.model.TapEvent
import pro.lanvario.sdk.internal.model.TrackableId
import pro.lanvario.sdk.internal.util.ImageUtil.Rotation
import pro.lanvario.sdk.internal.util.createPlatformTrackableId

fun Vector3.toList(): List<Float> = listOf(this.x, this.y, this.z)

fun Quaternion.toList(): List<Float> = listOf(this.x, this.y, this.z, this.w)

fun Node.lookAtCamera() {
    // Returns without changing anything when the node has no scene or the scene has no camera.
    val cameraPosition = scene?.camera?.worldPosition ?: return
    val myPosition = worldPosition
    val direction = Vector3.subtract(cameraPosition, myPosition)
    // The direction runs from this node to the camera, and world up is the up hint, so the node's
    // forward axis points at the camera and it does not roll.
    val lookRotation = Quaternion.lookRotation(direction, Vector3.up())
    worldRotation = lookRotation
}

fun Frame.hitTestForFeaturePoint(motionEvent: MotionEvent): TapEvent? {
    val pointCloud = acquirePointCloud()
    // The cloud is released in finally, so it is freed even if the conversion throws. The
    // converted list only feeds the count logged below.
    val featurePoints = try {
        pointCloud.toPlatformTrackableList()
    } finally {
        pointCloud.release()
    }
    Log.d("ArFragment", "Number of feature points in frame is ${featurePoints.size}")
    val hitTestResults = hitTest(motionEvent)
    Log.d("ArFragment", "number of hitTestResults: ${hitTestResults.size}")

    // Only ARCore Point hits are kept, so hits on planes or images are ignored. The first
    // remaining hit is used, in the order hitTest returned them.
    val hits = hitTestResults.filter { it.trackable is ArCorePoint }

    if (hits.isEmpty()) {
        return null
    }

    Log.d("ArFragment", "numPoints: ${hits.size}")

    val point = hits[0].trackable as ArCorePoint
    // Passing a null id makes toPlatformTrackable create a new FEATURE_POINT id for every tap.
    return TapEvent(point.toPlatformTrackable(null), point.pose.toPlatformPose())
}

/**
 * Takes the name of the hit node's grandparent. If the node, its parent or its grandparent is
 * missing, the result is an empty string.
 */
fun HitTestResult.anchorNodeName(): String =
    node?.parent?.parent?.name ?: ""

fun Pose.toPlatformPose(): PlatformPose =
    PlatformPose(
        position = translation.toList(),
        rotation = listOf(qx(), qy(), qz(), qw())
    )

fun PlatformPose.toPose(): Pose {
    val position = position.toFloatArray()
    // A three-value rotation is read as Euler angles and turned into a quaternion. Any other list
    // is used directly as x, y, z, w, so it must hold four values.
    val rotation = if (rotation.size == 3) {
        Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat())).run {
            floatArrayOf(x, y, z, w)
        }
    } else rotation.toFloatArray()
    return Pose(position, rotation)
}

/**
 * Scale is the single value 1f, which Transform.scale expands to a uniform (1, 1, 1).
 */
fun Pose.toTransform(): Transform =
    Transform(
        position = listOf(tx(), ty(), tz()),
        rotation = listOf(qx(), qy(), qz(), qw()),
        scale = listOf(1f)
    )

fun Node.localTransform(): Transform =
    Transform(localPosition.toList(), localRotation.toList(), localScale.toList())

fun Node.applyTransform(transform: Transform) {
    // An empty list leaves that component of the node unchanged, so a partial Transform updates
    // only the parts it carries. A non-empty position or scale needs at least the elements that
    // position() or scale() read.
    if (transform.position.isNotEmpty()) localPosition = transform.position()
    if (transform.rotation.isNotEmpty()) localRotation = transform.rotation()
    if (transform.scale.isNotEmpty()) localScale = transform.scale()
}

fun Node.applyPose(pose: PlatformPose) {
    if (pose.position.isNotEmpty()) localPosition = pose.position()
    if (pose.rotation.isNotEmpty()) localRotation = pose.rotation()
}

fun Node.moveToPoint(point: Point) {
    localPosition = Vector3(point.x, point.y, point.z)
}

fun Transform.toPose(): Pose {
    val position = position().run { floatArrayOf(x, y, z) }
    val rotation = rotation().run { floatArrayOf(x, y, z, w) }
    return Pose(position, rotation)
}

fun Transform.toPlatformPose(): PlatformPose =
    PlatformPose(position, rotation)

/**
 * Expects at least three entries. A shorter list throws IndexOutOfBoundsException.
 */
fun Transform.position(): Vector3 =
    Vector3(position[0].toFloat(), position[1].toFloat(), position[2].toFloat())

/**
 * For example, [0, 90, 0] is built with Quaternion.eulerAngles, while [0, 0, 0, 1] is used as the
 * identity quaternion.
 */
fun Transform.rotation(): Quaternion =
    if (rotation.size == 3) Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat()))
    else Quaternion(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat(), rotation[3].toFloat())

/**
 * A single value gives uniform scale, so [2] becomes (2, 2, 2). Any other size reads three
 * entries.
 */
fun Transform.scale(): Vector3 =
    if (scale.size == 1) Vector3(scale[0].toFloat(), scale[0].toFloat(), scale[0].toFloat())
    else Vector3(scale[0].toFloat(), scale[1].toFloat(), scale[2].toFloat())

/**
 * Each point takes four floats: x, y, z and confidence. Relative get() calls advance the buffer,
 * so the count comes from the floats remaining at its current position, and 40 remaining floats
 * give 10 points.
 */
fun PointCloud.toPlatformPoints(): List<Point> {
    val points = this.points
    val size = (points.remaining() / 4)
    val pointList = ArrayList<Point>(size)

    for (i in 0 until size) {
        val x = points.get()
        val y = points.get()
        val z = points.get()
        points.get() // skip confidence value.
        pointList.add(Point(x, y, z))
    }

    return pointList
}

/**
 * Reads the points buffer and the ids buffer in step: one id for every four floats. The confidence
 * is kept here, unlike in toPlatformPoints.
 */
fun PointCloud.toPlatformTrackableList(): List<Trackable> {
    val data = this.points
    val ids = this.ids
    val size = (data.remaining() / 4)
    val trackables = ArrayList<Trackable>(size)
    for (i in 0 until size) {
        val x = data.get()
        val y = data.get()
        val z = data.get()
        val confidence = data.get()

        val trackable = Trackable(
            id = ids.get().toByteArr(),
            pose = PlatformPose(listOf(x, y, z)),
            type = Trackable.Type.FeaturePoint(Trackable.FeaturePoint(confidence))
        )
        trackables.add(trackable)
    }
    return trackables
}

/**
 * A null definition matches nothing. Both horizontal plane types check the horizontal flag.
 */
fun ArCorePlane.Type.matchesPlaneDefinition(plane: TrackableDefinition.Plane?): Boolean =
    when (this) {
        ArCorePlane.Type.HORIZONTAL_UPWARD_FACING -> plane?.horizontal ?: false
        ArCorePlane.Type.HORIZONTAL_DOWNWARD_FACING -> plane?.horizontal ?: false
        ArCorePlane.Type.VERTICAL -> plane?.vertical ?: false
    }

fun ArCorePlane.Type.toPlatformClassification(): PlatformPlane.Classification = when(this) {
    // only the first two as the last plane has an unknown orientation.
    ArCorePlane.Type.HORIZONTAL_DOWNWARD_FACING -> PlatformPlane.Classification.DOWNWARD_FACING
    ArCorePlane.Type.HORIZONTAL_UPWARD_FACING -> PlatformPlane.Classification.UPWARD_FACING
    ArCorePlane.Type.VERTICAL -> PlatformPlane.Classification.UNKNOWN
}

fun ArCorePlane.Type.toPlatformPlaneAlignment(): PlatformPlane.Alignment = when (this) {
    ArCorePlane.Type.HORIZONTAL_UPWARD_FACING, ArCorePlane.Type.HORIZONTAL_DOWNWARD_FACING ->
        PlatformPlane.Alignment.HORIZONTAL
    ArCorePlane.Type.VERTICAL -> PlatformPlane.Alignment.VERTICAL
    else -> PlatformPlane.Alignment.UNKNOWN
}

/**
 * Euclidean distance between the first three position entries. For example, (0,0,0) to (3,4,0)
 * gives 5.0.
 */
fun PlatformPose.distanceTo(pose: PlatformPose): Double {
    val distanceX = position[0].toFloat() - pose.position[0].toFloat()
    val distanceY = position[1].toFloat() - pose.position[1].toFloat()
    val distanceZ = position[2].toFloat() - pose.position[2].toFloat()

    return Math.sqrt((distanceX * distanceX + distanceY * distanceY).toDouble() + distanceZ * distanceZ)
}

/**
 * A definition with both flags matches either alignment, as matchesPlaneDefinition does.
 */
fun TrackableDefinition.Plane.matchesAlignment(alignment: PlatformPlane.Alignment?): Boolean =
    if (vertical && alignment == PlatformPlane.Alignment.VERTICAL) true
    else if (horizontal) alignment == PlatformPlane.Alignment.HORIZONTAL else false


/**
 * The buffer is read as x, z pairs, and y is fixed at 0, so the edges lie in the plane's own flat
 * coordinates. Eight remaining floats give four points.
 */
fun FloatBuffer.toPolygonPoints(): List<Point> {
    val size = (remaining() / 2)
    val pointList = ArrayList<Point>(size)

    for (i in 0 until size) {
        val x = get()
        val y = 0f
        val z = get()
        pointList.add(Point(x, y, z))
    }

    return pointList
}

/**
 * Plane, AugmentedImage and Point are converted. Any other trackable type gives null.
 */
fun ArCoreTrackable.toPlatformTrackable(id: TrackableId?): Trackable? =
    when (val trackable = this) {
        is ArCorePlane -> trackable.toPlatformTrackable(id)
        is ArCoreAugmentedImage -> trackable.toPlatformTrackable(id)
        is ArCorePoint -> trackable.toPlatformTrackable(id)
        else -> null
    }

fun ArCoreAugmentedImage.toPlatformTrackable(id: TrackableId?): Trackable {
    // A null id makes a new MARKER_2D id. A given id is reused, so the same image keeps its
    // identity across updates.
    val currentId = id?.value ?: createPlatformTrackableId(TrackableType.MARKER_2D).value
    //Extent X & Z are basically relativeExtent with the pose for this extent.
    return Trackable(
        id = currentId,
        pose = centerPose.toPlatformPose(),
        type = Trackable.Type.Marker2d(Trackable.Marker2d(Size(extentX, extentZ)))
    )
}

fun ArCorePlane.toPlatformTrackable(id: TrackableId?): Trackable {
    // The pose is the plane's center pose, and the edges come from its polygon buffer.
    val currentId = id?.value ?: createPlatformTrackableId(TrackableType.PLANE).value
    return Trackable(
        id = currentId,
        pose = centerPose.toPlatformPose(),
        type = Trackable.Type.Plane(
            Trackable.Plane(
                alignment = type.toPlatformPlaneAlignment(),
                classification = type.toPlatformClassification(),
                extentX = extentX,
                extentZ = extentZ,
                edges = polygon.toPolygonPoints()
            )
        )
    )
}

fun ArCorePoint.toPlatformTrackable(id: TrackableId?): Trackable {
    // The confidence is fixed at 0f, unlike toPlatformTrackableList, which copies it from the
    // point cloud.
    val currentId = id?.value ?: createPlatformTrackableId(TrackableType.FEATURE_POINT).value
    return Trackable(
        id = currentId,
        pose = pose.toPlatformPose(),
        type = Trackable.Type.FeaturePoint(Trackable.FeaturePoint(0f))
    )
}

/**
 * Merges a mode into this one without ever narrowing it. VERTICAL.add(HORIZONTAL) gives
 * HORIZONTAL_AND_VERTICAL, DISABLED.add(VERTICAL) gives VERTICAL, and HORIZONTAL.add(DISABLED)
 * stays HORIZONTAL through else.
 */
fun ArCorePlaneFindingMode.add(addedMode: ArCorePlaneFindingMode): ArCorePlaneFindingMode = when {
    addedMode == ArCorePlaneFindingMode.HORIZONTAL_AND_VERTICAL -> ArCorePlaneFindingMode.HORIZONTAL_AND_VERTICAL
    this == ArCorePlaneFindingMode.VERTICAL && addedMode == ArCorePlaneFindingMode.HORIZONTAL -> ArCorePlaneFindingMode.HORIZONTAL_AND_VERTICAL
    this == ArCorePlaneFindingMode.HORIZONTAL && addedMode == ArCorePlaneFindingMode.VERTICAL -> ArCorePlaneFindingMode.HORIZONTAL_AND_VERTICAL
    this == ArCorePlaneFindingMode.DISABLED -> addedMode
    else -> this
}

/**
 * A definition with neither flag set turns plane finding off.
 */
fun TrackableDefinition.Plane.toPlaneFindingMode(): ArCorePlaneFindingMode = when {
    horizontal && vertical -> ArCorePlaneFindingMode.HORIZONTAL_AND_VERTICAL
    horizontal -> ArCorePlaneFindingMode.HORIZONTAL
    vertical -> ArCorePlaneFindingMode.VERTICAL
    else -> ArCorePlaneFindingMode.DISABLED
}

fun ArCorePlane.Type.toPlaneFindingMode() = when (this) {
    ArCorePlane.Type.VERTICAL -> ArCorePlaneFindingMode.VERTICAL
    ArCorePlane.Type.HORIZONTAL_UPWARD_FACING, ArCorePlane.Type.HORIZONTAL_DOWNWARD_FACING -> ArCorePlaneFindingMode.HORIZONTAL
}

fun ArCoreTrackingState.toAnchorTrackingStatus(): AnchorTrackingStatus =
    when (this) {
        ArCoreTrackingState.TRACKING -> AnchorTrackingStatus.NORMAL
        ArCoreTrackingState.PAUSED -> AnchorTrackingStatus.PAUSED
        ArCoreTrackingState.STOPPED -> AnchorTrackingStatus.STOPPED
    }

fun ArCoreTrackingState.toTrackableStatus(): TrackableStatus =
    when (this) {
        ArCoreTrackingState.TRACKING -> TrackableStatus.NORMAL
        ArCoreTrackingState.PAUSED -> TrackableStatus.PAUSED
        ArCoreTrackingState.STOPPED -> TrackableStatus.STOPPED
    }

fun ArCoreTrackingFailureReason.convertToProtoReason(): CameraTrackingPausedReason =
    when(this) {
        ArCoreTrackingFailureReason.INSUFFICIENT_LIGHT -> CameraTrackingPausedReason.INSUFFICIENT_LIGHT
        ArCoreTrackingFailureReason.INSUFFICIENT_FEATURES -> CameraTrackingPausedReason.INSUFFICIENT_FEATURES
        ArCoreTrackingFailureReason.EXCESSIVE_MOTION -> CameraTrackingPausedReason.EXCESSIVE_MOTION
        ArCoreTrackingFailureReason.BAD_STATE -> CameraTrackingPausedReason.BAD_STATE
        ArCoreTrackingFailureReason.CAMERA_UNAVAILABLE -> CameraTrackingPausedReason.CAMERA_UNAVAILABLE
        // NONE has no matching paused reason and maps to INITIALIZING.
        ArCoreTrackingFailureReason.NONE -> CameraTrackingPausedReason.INITIALIZING
    }

/**
 * Focal length and principal point are copied as x and y pairs. The third argument is fixed at 0f.
 */
fun ArCoreCameraIntrinsics.toCameraIntrinsics(): CameraIntrinsics =
    CameraIntrinsics(focalLength[0], focalLength[1], 0f, principalPoint[0], principalPoint[1])

fun ArImage.toSize(): Size = Size(width = width.toFloat(), height = height.toFloat())

fun PlatformPose.position(): Vector3 =
    Vector3(position[0].toFloat(), position[1].toFloat(), position[2].toFloat())

fun PlatformPose.rotation(): Quaternion =
    if (rotation.size == 3) Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat()))
    else Quaternion(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat(), rotation[3].toFloat())

/**
 * Exchanges the x and y values, as needed when the image turns by a quarter turn and its axes
 * trade places.
 */
fun CameraIntrinsics.swapped(): CameraIntrinsics =
    copy(
        focalLengthPxX = focalLengthPxY,
        focalLengthPxY = focalLengthPxX,
        principalPointX = principalPointY,
        principalPointY = principalPointX
    )

fun Size.swapped(): Size =
    copy(width = height, height = width)

/**
 * Gives the rotation that brings the given side to the top. Sides that match no case, such as
 * UNSPECIFIED, give ROTATE_O.
 */
val CameraFrame.FrameSide.rotationToTop: Rotation
    get() = when (this) {
        CameraFrame.FrameSide.TOP -> Rotation.ROTATE_O
        CameraFrame.FrameSide.LEFT -> Rotation.ROTATE_90
        CameraFrame.FrameSide.BOTTOM -> Rotation.ROTATE_180
        CameraFrame.FrameSide.RIGHT -> Rotation.ROTATE_270
        else -> Rotation.ROTATE_O
    }

fun CameraFrame.rotatedUpright(): CameraFrame {
    // Frames already upright, or with no known up side, are returned unchanged.
    if (imageUpSide == CameraFrame.FrameSide.TOP
        || imageUpSide == CameraFrame.FrameSide.UNSPECIFIED
        || imageUpSide is CameraFrame.FrameSide.UNRECOGNIZED
    ) return this

    val cameraPose = cameraPose
    val newPose = cameraPose?.let {
        val rotation = it.rotation()
        // The pose rotation is multiplied on the right by a turn about the z axis, using the
        // degrees of the side's rotation. For example, LEFT turns the pose through ROTATE_90's
        // degrees about its own z axis.
        val angleRotation = Quaternion.axisAngle(Vector3(0f, 0f, 1f), imageUpSide.rotationToTop.degrees)
        val newRotation = Quaternion.multiply(rotation, angleRotation)
        it.copy(rotation = newRotation.toList())
    }

    // LEFT and RIGHT are quarter turns, so width and height trade places, and 640x480 becomes
    // 480x640. A null value stays null.
    val newCameraIntrinsics = if (imageUpSide == CameraFrame.FrameSide.LEFT
        || imageUpSide == CameraFrame.FrameSide.RIGHT
    ) cameraIntrinsics?.swapped() else cameraIntrinsics

    val newCameraDimensions = if (imageUpSide == CameraFrame.FrameSide.LEFT
        || imageUpSide == CameraFrame.FrameSide.RIGHT
    ) cameraDimensions?.swapped() else cameraDimensions

    // imageUpSide is set to TOP, so calling this again on the result returns it unchanged.
    return copy(
        cameraIntrinsics = newCameraIntrinsics,
        cameraDimensions = newCameraDimensions,
        imageUpSide = CameraFrame.FrameSide.TOP,
        cameraPose = newPose
    )
}

/**
 * Subscribes again on every activation and observes on the Android main thread. Deactivation
 * disposes the subscription, so a cold source restarts each time the node becomes active.
 */
fun <T : Any> Node.subscribeWhileActive(observable: Observable<T>, onError: (Throwable) -> Unit, onNext: (T) -> Unit) {
    addDisposableLifecycleAction(this) {
        observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onNext = onNext)
    }
}

fun <T : Any> Node.subscribeWhileActive(maybe: Maybe<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
    addDisposableLifecycleAction(this) {
        maybe
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onSuccess = onSuccess)
    }
}

fun <T : Any> Node.subscribeWhileActive(single: Single<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
    addDisposableLifecycleAction(this) {
        single
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onSuccess = onSuccess)
    }
}

/**
 * Each node gets its own CompositeDisposable. clear() disposes the current subscriptions but keeps
 * the container usable, so a later activation can add a new one.
 */
private fun addDisposableLifecycleAction(node: Node, action: () -> Disposable) {
    val disposable = CompositeDisposable()
    node.addLifecycleActions(activated = { disposable.add(action()) }, deactivated = { disposable.clear() })
}

private fun Node.addLifecycleActions(activated: () -> Unit, deactivated: () -> Unit) {
    addLifecycleListener(object : Node.LifecycleListener {
        // Frame updates are ignored. Only activation and deactivation drive the subscription.
        override fun onUpdated(node: Node, frameTime: FrameTime) = Unit
        override fun onActivated(node: Node) = activated()
        override fun onDeactivated(node: Node) = deactivated()
    })
}
