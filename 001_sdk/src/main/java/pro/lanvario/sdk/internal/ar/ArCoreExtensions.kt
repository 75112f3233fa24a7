/*
 * Converts between ARCore and Sceneform types and the platform's proto models: poses, transforms,
 * trackables, plane-finding modes, tracking states and camera intrinsics. It also ties Rx
 * subscriptions to a Sceneform Node's lifecycle. Pose and Transform hold position and rotation as
 * plain lists, where a three-value rotation is read as Euler angles and a four-value one as a
 * quaternion x, y, z, w. The subscription helpers register a lifecycle listener that subscribes
 * when the node activates and clears the subscriptions when it deactivates, so each new activation
 * subscribes again.
 */
package pro.lanvario.sdk.internal.ar

import android.media.Image
import com.google.ar.core.AugmentedImage
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.nio.FloatBuffer
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Size
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.CameraIntrinsics
import pro.lanvario.sdk.internal.extensions.toByteArr

internal fun Vector3.toList(): List<Float> {
    return listOf(x, y, z)
}

internal fun Quaternion.toList(): List<Float> {
    return listOf(x, y, z, w)
}

/**
 * Turns the node toward the camera's world position, using world up as the up vector; if the node
 * has no scene or the scene has no camera, nothing changes.
 */
internal fun Node.lookAtCamera() {
    scene?.camera?.worldPosition?.let { cameraPosition ->
        val myPosition = this.worldPosition
        val direction = Vector3.subtract(cameraPosition, myPosition)
        this.worldRotation = Quaternion.lookRotation(direction, Vector3.up())
    }
}

internal fun com.google.ar.core.Pose.toPlatformPose(): Pose {
    return Pose(
        position = translation.toList(),
        rotation = listOf(qx(), qy(), qz(), qw())
    )
}

/**
 * A three-element rotation is treated as Euler angles and converted with Quaternion.eulerAngles
 * into x, y, z, w. Any other length is passed to ARCore unchanged, so only four values give a
 * valid quaternion. The position list is passed as-is.
 */
internal fun Pose.toPose() =
    com.google.ar.core.Pose(
        /* translation = */ position.toFloatArray(),
        /* rotation = */ if (rotation.size == 3) {
            Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat())).let {
                floatArrayOf(it.x, it.y, it.z, it.w)
            }
        } else rotation.toFloatArray()
    )

/**
 * ARCore poses carry no scale, so scale is fixed at the single value 1f, which scale() expands to
 * the uniform (1, 1, 1).
 */
internal fun com.google.ar.core.Pose.toTransform() = Transform(
    position = listOf(tx(), ty(), tz()),
    rotation = listOf(qx(), qy(), qz(), qw()),
    scale = listOf(1f),
)

internal fun Node.localTransform(): Transform = Transform(
        localPosition.toList(),
        localRotation.toList(),
        localScale.toList()
)

/**
 * An empty list leaves that property untouched, so a partial Transform updates only the parts it
 * carries. A non-empty position or scale list shorter than three (scale aside from the
 * single-value case) throws IndexOutOfBoundsException in the indexed reads.
 */
internal fun Node.applyTransform(transform: Transform) {
    if(transform.position.isNotEmpty()) localPosition = transform.position()
    if(transform.rotation.isNotEmpty()) localRotation = transform.rotation()
    if(transform.scale.isNotEmpty()) localScale = transform.scale()
}

internal fun Node.applyPose(pose: Pose) {
    if(pose.position.isNotEmpty()) localPosition = pose.position()
    if(pose.rotation.isNotEmpty()) localRotation = pose.rotation()
}

internal fun Node.moveToPoint(point: Point) {
    this.localPosition = Vector3(point.x, point.y, point.z)
}

/**
 * Goes through position() and rotation(), so an Euler-angle rotation reaches ARCore already
 * converted to a quaternion. Unlike applyTransform, empty lists are not skipped here and fail on
 * indexing.
 */
internal fun Transform.toPose() = com.google.ar.core.Pose(
    /* translation = */ position().let { floatArrayOf(it.x, it.y, it.z) },
    /* rotation = */ rotation().let { floatArrayOf(it.x, it.y, it.z, it.w) }
)

/**
 * Copies the lists unchanged and drops scale; a three-value Euler rotation stays three values.
 */
internal fun Transform.toPlatformPose() = Pose(position, rotation)

internal fun Transform.position() = Vector3(position[0].toFloat(), position[1].toFloat(), position[2].toFloat())
internal fun Transform.rotation() = if(rotation.size == 3) {
    Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat()))
} else Quaternion(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat(), rotation[3].toFloat())
/**
 * A single value gives uniform scale, e.g. [2] becomes (2, 2, 2); otherwise only the first three
 * entries are used.
 */
internal fun Transform.scale() = if(scale.size == 1) Vector3(scale[0], scale[0], scale[0]) else Vector3(scale[0], scale[1], scale[2])

/**
 * ARCore packs each point as four floats (x, y, z, confidence), so the count is remaining() / 4,
 * e.g. 40 floats give 10 points. Each get() advances the buffer's position.
 */
internal fun PointCloud.toPlatformPoints(): List<Point> {
    val pointsByteBuffer = points
    val pointCount = pointsByteBuffer.remaining() / 4
    val points = ArrayList<Point>(pointCount)
    repeat(pointCount) {
        val x = pointsByteBuffer.get()
        val y = pointsByteBuffer.get()
        val z = pointsByteBuffer.get()
        // Reads and discards the confidence value so the next iteration starts at the next point's
        // x.
        pointsByteBuffer.get()
        points.add(Point(x, y, z))
    }
    return points
}

/**
 * The points buffer and the ids buffer are read in step, one id per point in the same order. The
 * fourth float of each point becomes the FeaturePoint confidence, and only position is set on the
 * pose.
 */
internal fun PointCloud.toPlatformTrackableList(): List<Trackable> {
    val pointsBuffer = points
    val idsBuffer = ids
    val trackableCount = pointsBuffer.remaining() / 4
    val trackables = ArrayList<Trackable>(trackableCount)
    repeat(trackableCount) {
        val x = pointsBuffer.get()
        val y = pointsBuffer.get()
        val z = pointsBuffer.get()
        val confidenceScore = pointsBuffer.get()
        val pose = Pose(listOf(x, y, z))
        trackables.add(
            Trackable(
                id = idsBuffer.get().toByteArr(),
                pose = pose,
                type = Trackable.Type.FeaturePoint(Trackable.FeaturePoint(confidenceScore))
            )
        )
    }
    return trackables
}

/**
 * Upward- and downward-facing planes both match on the horizontal flag alone. A null definition
 * matches no plane type.
 */
internal fun Plane.Type.matchesPlaneDefinition(plane: TrackableDefinition.Plane?): Boolean {
    return when (this) {
        Plane.Type.HORIZONTAL_UPWARD_FACING -> plane?.horizontal ?: false
        Plane.Type.HORIZONTAL_DOWNWARD_FACING -> plane?.horizontal ?: false
        Plane.Type.VERTICAL -> plane?.vertical ?: false
    }
}

/**
 * VERTICAL is neither upward nor downward facing, so it maps to UNKNOWN classification.
 */
internal fun Plane.Type.toPlatformClassification(): Trackable.Plane.Classification {
    return when (this) {
        Plane.Type.HORIZONTAL_DOWNWARD_FACING -> Trackable.Plane.Classification.DOWNWARD_FACING
        Plane.Type.HORIZONTAL_UPWARD_FACING -> Trackable.Plane.Classification.UPWARD_FACING
        Plane.Type.VERTICAL -> Trackable.Plane.Classification.UNKNOWN
    }
}

internal fun Plane.Type.toPlatformPlaneAlignment(): Trackable.Plane.Alignment {
    return when (this) {
        Plane.Type.HORIZONTAL_UPWARD_FACING, Plane.Type.HORIZONTAL_DOWNWARD_FACING -> Trackable.Plane.Alignment.HORIZONTAL
        Plane.Type.VERTICAL -> Trackable.Plane.Alignment.VERTICAL
        else -> Trackable.Plane.Alignment.UNKNOWN
    }
}

/**
 * A definition with both flags set matches either alignment, as matchesPlaneDefinition does. With
 * neither flag set, nothing matches.
 */
internal fun TrackableDefinition.Plane.matchesAlignment(alignment: Trackable.Plane.Alignment?): Boolean {
    // A null or UNKNOWN alignment falls through to false for every flag combination.
    return if (this.vertical && alignment == Trackable.Plane.Alignment.VERTICAL) {
        true
    } else if (this.horizontal) {
        alignment == Trackable.Plane.Alignment.HORIZONTAL
    } else false
}

/**
 * The plane polygon is stored as x, z pairs in the plane's local frame, so y is set to 0, e.g. 8
 * floats give 4 points. Kotlin evaluates arguments left to right, so the first get() is x and the
 * second is z.
 */
internal fun FloatBuffer.toPolygonPoints(): List<Point> {
    return (0 until remaining() / 2).map {
        Point(get(), 0f, get())
    }
}

/**
 * Smart casts route to the Plane or AugmentedImage overload; any other trackable kind yields null.
 */
internal fun com.google.ar.core.Trackable.toPlatformTrackable(id: TrackableId): Trackable? {
    return if (this is Plane) {
        toPlatformTrackable(id)
    } else if (this is AugmentedImage){
        toPlatformTrackable(id)
    } else null
}

/**
 * The image's X and Z extents become the marker size.
 */
internal fun AugmentedImage.toPlatformTrackable(id: TrackableId): Trackable {
    return Trackable(
            id = id.value,
            pose = centerPose.toPlatformPose(),
            type = Trackable.Type.Marker2d(Trackable.Marker2d(Size(extentX, extentZ)))
    )
}

internal fun Plane.toPlatformTrackable(id: TrackableId): Trackable {
    return Trackable(
            id = id.value,
            pose = centerPose.toPlatformPose(),
            type = Trackable.Type.Plane(
                    Trackable.Plane(
                            alignment = type.toPlatformPlaneAlignment(),
                            classification = type.toPlatformClassification(),
                            extentX = extentX,
                            extentZ = extentZ,
                            polygon = polygon.toPolygonPoints()
                    )
            )
    )
}

/**
 * Merges a mode into this one, and the result never drops a direction already enabled. For
 * example, VERTICAL.add(HORIZONTAL) gives HORIZONTAL_AND_VERTICAL, DISABLED.add(VERTICAL) gives
 * VERTICAL, and HORIZONTAL.add(DISABLED) stays HORIZONTAL. Checking addedMode ==
 * HORIZONTAL_AND_VERTICAL first makes that case win whatever this is.
 */
internal fun Config.PlaneFindingMode.add(addedMode: Config.PlaneFindingMode): Config.PlaneFindingMode {
    return when {
        addedMode == Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL -> addedMode
        this == Config.PlaneFindingMode.VERTICAL && addedMode == Config.PlaneFindingMode.HORIZONTAL -> Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
        this == Config.PlaneFindingMode.HORIZONTAL && addedMode == Config.PlaneFindingMode.VERTICAL -> Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
        this == Config.PlaneFindingMode.DISABLED -> addedMode
        else -> this
    }
}

/**
 * Both flags enable both directions; neither flag gives DISABLED.
 */
internal fun TrackableDefinition.Plane.toPlaneFindingMode(): Config.PlaneFindingMode {
    return when {
        horizontal && vertical -> Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
        horizontal -> Config.PlaneFindingMode.HORIZONTAL
        vertical -> Config.PlaneFindingMode.VERTICAL
        else -> Config.PlaneFindingMode.DISABLED
    }
}

/**
 * Both horizontal plane types collapse to the single HORIZONTAL mode.
 */
internal fun Plane.Type.toPlaneFindingMode(): Config.PlaneFindingMode? {
    return when (this) {
        Plane.Type.HORIZONTAL_UPWARD_FACING, Plane.Type.HORIZONTAL_DOWNWARD_FACING -> Config.PlaneFindingMode.HORIZONTAL
        Plane.Type.VERTICAL -> Config.PlaneFindingMode.VERTICAL
    }
}

internal fun TrackingState.toAnchorTrackingStatus(): AnchorTrackingStatus {
    return when (this) {
        TrackingState.TRACKING -> AnchorTrackingStatus.NORMAL
        TrackingState.PAUSED -> AnchorTrackingStatus.PAUSED
        TrackingState.STOPPED -> AnchorTrackingStatus.STOPPED
    }
}

internal fun TrackingFailureReason.convertToProtoReason(): CameraTrackingPausedReason {
    return when (this) {
        TrackingFailureReason.INSUFFICIENT_LIGHT -> CameraTrackingPausedReason.INSUFFICIENT_LIGHT
        TrackingFailureReason.INSUFFICIENT_FEATURES -> CameraTrackingPausedReason.INSUFFICIENT_FEATURES
        TrackingFailureReason.EXCESSIVE_MOTION -> CameraTrackingPausedReason.EXCESSIVE_MOTION
        TrackingFailureReason.BAD_STATE -> CameraTrackingPausedReason.BAD_STATE
        TrackingFailureReason.CAMERA_UNAVAILABLE -> CameraTrackingPausedReason.CAMERA_UNAVAILABLE
        // ARCore's NONE reason is reported to the platform as INITIALIZING.
        TrackingFailureReason.NONE -> CameraTrackingPausedReason.INITIALIZING
    }
}

internal fun com.google.ar.core.CameraIntrinsics.toCameraIntrinsics(): CameraIntrinsics {
    // focalLength and principalPoint are ARCore's two-element (x, y) arrays in pixels; the third
    // constructor argument is passed as 0f.
    return CameraIntrinsics(focalLength[0], focalLength[1], 0f, principalPoint[0], principalPoint[1])
}

internal fun Image.toSize(): Size = Size(width.toFloat(), height.toFloat())

internal fun Pose.position() = Vector3(position[0].toFloat(), position[1].toFloat(), position[2].toFloat())

/**
 * Same rule as Transform.rotation(): three values are Euler angles, four are x, y, z, w.
 */
internal fun Pose.rotation() = if(rotation.size == 3) {
    Quaternion.eulerAngles(Vector3(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat()))
} else Quaternion(rotation[0].toFloat(), rotation[1].toFloat(), rotation[2].toFloat(), rotation[3].toFloat())

/**
 * Items are delivered on the Android main thread. The subscription exists only while the node is
 * active, and each reactivation subscribes again, so a cold source restarts. Each call adds
 * another lifecycle listener to the node.
 */
internal fun <T: Any> Node.subscribeWhileActive(observable: Observable<T>, onError: (Throwable) -> Unit, onNext: (T) -> Unit) {
    addDisposableLifecycleAction {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = onError,
            onNext = onNext
        )
    }
}

internal fun <T: Any> Node.subscribeWhileActive(maybe: Maybe<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
    addDisposableLifecycleAction {
        maybe.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = onError,
                onSuccess = onSuccess
        )

    }
}

internal fun <T: Any> Node.subscribeWhileActive(single: Single<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
    addDisposableLifecycleAction {
        single.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = onError,
                onSuccess = onSuccess
        )

    }
}

/**
 * One CompositeDisposable per call is shared by both callbacks. clear() disposes the current
 * subscriptions but keeps the container usable, so the next activation can add to it. dispose()
 * would make every later add dispose immediately.
 */
private fun Node.addDisposableLifecycleAction(on: () -> Disposable) {
    val disposables = CompositeDisposable()
    addLifecycleActions(
        {
            on()
                .addTo(disposables)
        },
        {
            disposables.clear()
        }
    )
}

/**
 * onUpdated runs every frame and is left empty; only activation and deactivation matter here.
 */
private fun Node.addLifecycleActions(onActivated: () -> Unit, onDeactivated: () -> Unit) {
    addLifecycleListener(object: Node.LifecycleListener {
        override fun onUpdated(node: Node, frameTime: FrameTime) {
        }

        override fun onActivated(node: Node) {
            onActivated()
        }

        override fun onDeactivated(node: Node) {
            onDeactivated()
        }

    })
}
