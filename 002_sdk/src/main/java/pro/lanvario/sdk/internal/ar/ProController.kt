package pro.lanvario.sdk.internal.ar

import android.util.Log
import android.view.MotionEvent
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt
import pbandk.ByteArr
import pro.lanvario.ar.sceneform.Scene
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.commons.model.proto.ArtifactFile
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.Arrow
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.Element
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.Presentation
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.api.createSignedDownloadUrls
import pro.lanvario.sdk.internal.extensions.anchorNodeName
import pro.lanvario.sdk.internal.extensions.filterArAnchorRequests
import pro.lanvario.sdk.internal.extensions.filterArAnchorRequestsWithPrefix
import pro.lanvario.sdk.internal.extensions.filterStreemshots
import pro.lanvario.sdk.internal.extensions.position
import pro.lanvario.sdk.internal.extensions.rotation
import pro.lanvario.sdk.internal.extensions.toList
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.MotionEventWithScene
import pro.lanvario.sdk.internal.model.WallItemUserInfo
import pro.lanvario.sdk.internal.util.createArAnchorRequestWallItem
import pro.lanvario.sdk.internal.util.createArScanningRequestWallItem
import pro.lanvario.sdk.internal.util.createCatalogItemWallItem
import pro.lanvario.sdk.internal.util.createElementGroupWallItem
import pro.lanvario.sdk.internal.util.createLanvarioShotRequest
import pro.lanvario.sdk.internal.util.minus
import pro.lanvario.sdk.internal.util.plus
import pro.lanvario.sdk.internal.wall.WritableRoomWall

internal class ProController(
    private val wall: WritableRoomWall,
    private val roomController: RoomController,
    private val lanvarioApi: LanvarioApi
) {
    private val TAG = javaClass.simpleName
    val compositeDisposable = CompositeDisposable()


    /**
     * A BehaviorSubject replays its latest event to each new subscriber. So the drag and rotate
     * streams subscribed inside flatMap first receive the very event that started the gesture. It
     * starts empty, so nothing emits before the first sendArrowMotionEvent call.
     */
    private val _arrowMotionEvents = BehaviorSubject.create<MotionEventWithScene>()
    private val arrowMotionEvents: Observable<MotionEventWithScene>
        get() = _arrowMotionEvents

    /**
     * Each subscriber requests its own signed URLs, and flatMapSingle does not keep order, so URLs
     * may arrive out of wall order. One failed signing request ends this stream with an error.
     */
    val streemshotDownloadUrls: Observable<String> = wall.currentAndFutureItems
        // Only streemshot wall items.
        .filterStreemshots()
        .map { (it.type as WallItem.Type.Streemshot).value }
        // Create a signed download URL for the streemshot.
        .flatMapSingle { streemshot ->
            lanvarioApi.createSignedDownloadUrls(
                storageUrl = streemshot.storageUrl,
                scope = ArtifactFile.Scope.ROOM,
                scopeId = roomController.roomId,
                attachment = false,
                filename = streemshot.inResponseToWallItemId
            )
        }.map { downloadUrls ->
            downloadUrls.downloadUrl
        }

    /**
     * Emits [ArrowPoseUpdate] upon arrow drag motion events.
     */
    private val arrowPositionUpdates: Observable<ArrowPoseUpdate> = arrowMotionEvents
        // Only start arrow drags on a single-finger touch down.
        .filter { it.motionEvent.action == MotionEvent.ACTION_DOWN }
        .filter { it.motionEvent.pointerCount == 1 }
        // Hit test the scene along the ray from the touched screen point.
        .map {
            val motionEvent = it.motionEvent
            val scene = it.scene

            val startRay = scene.camera.screenPointToRay(motionEvent.x, motionEvent.y)

            val hitTestResults = scene.hitTestAll(startRay)

            // The touch position and scene are carried along because the drag is measured relative
            // to this down event.
            Triple(motionEvent, scene, hitTestResults)
        }
        .filter { (_, _, hitTestResults) ->
            return@filter hitTestResults.size > 0
        }
        // Then, we take the anchor node name of the first hit.
        .map { (motionEvent, scene, hitTestResults) ->
            val anchorNodeName = hitTestResults[0].anchorNodeName()
            // Only the first hit is used, even when the ray passes through several nodes.
            return@map Triple(motionEvent, scene, anchorNodeName)
        }
        // On success, we flat-map that name to find out the Arrow item in the wall that matches that name.
        .flatMap { (downMotionEvent, currentScene, anchorId) ->
            wall.currentItems
                // Now we try to find the anchor requests whose id starts with the above name.
                .filterArAnchorRequestsWithPrefix(anchorId)
                // Now, we've found a matching anchorRequest. Put it on the stream with the down event and scene.
                .map { anchorRequest ->
                    Triple(downMotionEvent, currentScene, anchorRequest)
                }
        }
        // On success, we flat-map to all motion events, perform a drag operation to calculate the
        // arrow's changing position.
        .flatMap { (downMotionEvent, currentScene, anchorRequest) ->

            // Get the ray from the start point touched to the anchor
            val startRay = currentScene.camera.screenPointToRay(downMotionEvent.x, downMotionEvent.y)

            // An anchor request without a requested pose throws here. The error reaches
            // roomController.onException and ends the merged subscription in init, so no later
            // arrow updates are written.
            val startAnchorPose = anchorRequest.requestedPose!!

            // Calculate the distance between the ray's origin and the anchor position in the 3d scene.
            val distance = sqrt(
                (startRay.origin.x - startAnchorPose.position[0]).pow(2) +
                        (startRay.origin.y - startAnchorPose.position[1]).pow(2) +
                        (startRay.origin.z - startAnchorPose.position[2]).pow(2)
            )

            // Determines the drag start screen point shooting out a ray from that touched
            // screen point that is of length 'distance' from the ray's origin.
            // This is the point where the ray and the anchor should be.
            val dragStartPoint = startRay.getPoint(distance)

            // This subscription first gets the replayed ACTION_DOWN, so the first translation is
            // zero. takeUntil passes the ACTION_UP through before completing.
            arrowMotionEvents.map { it.motionEvent }
            // Takes motion events until we reach an 'act up' or EITHER a pointer other
            // than the first one touches down
                .takeUntil { motionEvent ->
                    motionEvent.action == MotionEvent.ACTION_UP || motionEvent.pointerCount > 1
                }
                // Now, we should have a batch of motion events as the user continues to press
                // down on the screen.
                //
                // Samples the stream by throttling and only emitting the item from the source emitted during the sample time.
                .sample(200, TimeUnit.MILLISECONDS, true)
                // Now, for every motion event, we get a ray from the current point
                // as the user continues to press down on screen.
                .map {
                    // The scene captured at touch down is used for the whole drag.
                    currentScene.camera.screenPointToRay(it.x, it.y)
                }
                // Determines the new screen point shooting out ray that is from the
                // touched point that is of length 'distance' from the ray's origin.
                .map {
                    // The arrow stays at the same distance from the camera origin as the drag
                    // moves. For example, with the anchor 2 m away, each new point is 2 m along
                    // the new touch ray.
                    it.getPoint(distance)
                }
                // Calculate the drag distance where the delta of the drag start point subtracted
                // from the drag end point.
                .map {
                    // The translation is always measured from the start point and applied to the
                    // start pose. Repeated samples therefore replace each other instead of adding
                    // up.
                    val dragEndPoint = it
                    dragEndPoint.minus(dragStartPoint)
                }
                // Translate the arrow from its original position by the drag, keeping its rotation.
                .map { dragTranslation ->
                    ArrowPoseUpdate(
                        Pose(
                            startAnchorPose.position().plus(dragTranslation).toList(),
                            startAnchorPose.rotation
                        ),
                        anchorRequest
                    )
                }
        }

    /**
     * Emits [ArrowPoseUpdate] upon arrow rotate motion events.
     */
    private val arrowRotationUpdates: Observable<ArrowPoseUpdate> = arrowMotionEvents
        .map {motionEventWithScene -> motionEventWithScene.motionEvent }
        .filter { motionEvent ->
            // Only begin rotation on ACTION_POINTER_DOWN.
            motionEvent.actionMasked == MotionEvent.ACTION_POINTER_DOWN
        }
        .throttleFirst(100, TimeUnit.MILLISECONDS)
        .withLatestFrom(
            // This is the arrow anchor request.
            wall.currentAndFutureEvents
                .filterArAnchorRequests()
                .filter { it.data.anchorId.startsWith("standardArrowAnchorId:") }
                .map { wallEvent -> wallEvent.data }
        )
        .flatMap { (pointerDownEvent, anchorRequest) ->

            // Calculates the starting angle between the two pointers in radians.
            val startRotation =
                atan2(
                    (pointerDownEvent.getY(1) - pointerDownEvent.getY(0)).toDouble(),
                    (pointerDownEvent.getX(1) - pointerDownEvent.getX(0)).toDouble()
                )

            // This stream ends only on UP or CANCEL. Later pointer-downs in the same gesture,
            // taken at most once per 100 ms, start more streams alongside it. The replayed
            // POINTER_DOWN is removed by the ACTION_MOVE filter below.
            arrowMotionEvents
                .map { motionEventWithScene -> motionEventWithScene.motionEvent }
                .takeUntil {motionEvent ->
                    motionEvent.action == MotionEvent.ACTION_UP ||
                            motionEvent.action == MotionEvent.ACTION_CANCEL
                }
                // Only move events with two or more pointers.
                .filter { motionEvent ->
                    motionEvent.action == MotionEvent.ACTION_MOVE && motionEvent.pointerCount > 1
                }
                .sample(200, TimeUnit.MILLISECONDS, true)
                // Calculates the user's hand rotation in radians during the two-finger
                // drag motion
                .map { motionEvent ->
                    val rotation =
                        atan2(
                            (motionEvent.getY(1) - motionEvent.getY(0)).toDouble(),
                            (motionEvent.getX(1) - motionEvent.getX(0)).toDouble()
                        )
                    rotation
                }
                .map { rotation ->
                    Math.toDegrees((startRotation - rotation).toDouble()) % 360
                }
                .map {
                    // atan2 jumps at ±180°, and this fold undoes it. For example, a start of 170°
                    // and a current angle of -170° give 340, which becomes -20.
                    var rotationAngleDegrees = it
                    // Normalize the angle into the range [-180, 180].
                    if (rotationAngleDegrees < -180) {
                        rotationAngleDegrees += 360
                    } else if (rotationAngleDegrees > 180) {
                        rotationAngleDegrees -= 360
                    }

                    // Each sample rotates the pose from the start of the gesture, so updates do
                    // not add up.
                    val startingPose = anchorRequest.requestedPose!!

                    // Rotate the starting pose about the Z axis by the angle.
                    val rotateBy = Quaternion.axisAngle(Vector3(0.0f, 0.0f, 1.0f), rotationAngleDegrees.toFloat())
                    // (a * b) means to rotate by b FIRST then by a.
                    val newRotation = Quaternion.multiply(startingPose.rotation(), rotateBy)

                    // A rotation update never moves the arrow.
                    val newPose =  Pose(startingPose.position, newRotation.toList())

                    return@map ArrowPoseUpdate(newPose, anchorRequest)
                }
        }

    /**
     * This runs before wallItemUserInfo below is assigned. That only works because no arrow event
     * can arrive during construction.
     */
    init {

        // Merge the position and rotation updates.
        // Takes those updates and update the wall.
        Observable.merge(arrowPositionUpdates, arrowRotationUpdates)
            .subscribeBy(
                onError = roomController::onException,
                onNext = {
                    createOrUpdateArAnchorRequest(
                        trackableId = it.anchorRequest.trackableId,
                        pose = it.newPose,
                        trackableType = it.anchorRequest.trackableType,
                        anchorId = AnchorId(it.anchorRequest.anchorId)
                    )
                }
            ).addTo(compositeDisposable)
    }

    /**
     * This is a cold Single, so every create call resolves the ids again. If the user/device or
     * remote ids have not emitted yet, a session-config emission is skipped and firstOrError waits
     * for the next one.
     */
    private val wallItemUserInfo = roomController.localParticipantSessionConfig
        .withLatestFrom(
            roomController.currentUserAndDevice.toObservable(),
            roomController.remoteUserAndDeviceIds
        ) { sessionConfig, (user, device), remoteUserAndDeviceIds ->
            with(remoteUserAndDeviceIds) {
                // When onsite, wall items target the local user and device themselves.
                if (sessionConfig.isOnsite()) {
                    WallItemUserInfo(
                        currentUserId = user.sid,
                        currentDeviceId = device.sid,
                        forUserId = user.sid,
                        forDeviceId = device.sid
                    )
                } else {
                    // first is the remote user id and second the remote device id. The placeholder
                    // values fail the Single, which reaches each caller's onError.
                    if (second == "noRemoteDeviceId" || first == "noRemoteUserId") {
                        throw IllegalArgumentException("Cannot create wall item without a remote user or device id.")
                    }
                    WallItemUserInfo(
                        currentUserId = user.sid,
                        currentDeviceId = device.sid,
                        forUserId = first,
                        forDeviceId = second
                    )
                }
            }
        }
        .firstOrError()
        .doOnSuccess { Log.d(TAG, "wallItemUserInfo: $it") }

    /**
     * Emits the motion event together with the scene it occurred in.
     */
    fun sendArrowMotionEvent(event: MotionEvent, scene: Scene) {
        // Both the drag and rotate pipelines read from this one subject.
        _arrowMotionEvents.onNext(MotionEventWithScene(event, scene))
    }

    fun createArScanningRequest(
        trackableDefinition: TrackableDefinition,
        uniqueId: String? = null,
        onWallItemAddedCallback: ((String) -> Unit)? = null,
    ): Disposable {
        // The subscription is both tracked here and returned. A subscription added after dispose()
        // is disposed at once.
        return wallItemUserInfo.subscribeBy(onError = {
            LanvarioLog.logError(TAG, "Error creating ArScanningRequest", it)
        }, onSuccess = { wallItemUserInfo ->
            createArScanningRequestWallItem(
                uniqueId = uniqueId,
                currentUserId = wallItemUserInfo.currentUserId,
                currentDeviceId = wallItemUserInfo.currentDeviceId,
                trackableDefinition = trackableDefinition,
                forUserId = wallItemUserInfo.forUserId,
                forDeviceId = wallItemUserInfo.forDeviceId,
            ).also {
                // addOrUpdate lets a repeated uniqueId replace the existing scanning request.
                wall.addOrUpdate(it)
                // Report the new wall item's id through the onWallItemAddedCallback
                onWallItemAddedCallback?.invoke(it.id)
                // The callback runs only after the wall write.
                Log.d(TAG, "Created ArScanningRequest, id=${it.id}, wallItemUserInfo=$wallItemUserInfo")
            }
        }).addTo(compositeDisposable)
    }

    fun createLanvarioShotRequest(): Disposable {
        return wallItemUserInfo.subscribeBy(onError = {
            LanvarioLog.logError(
                TAG,
                "Error while creating lanvarioShot Request",
                it
            )
        }, onSuccess = { wallItemUserInfo ->
            wallItemUserInfo.run {
                createLanvarioShotRequest(
                    currentUserId = currentUserId,
                    currentDeviceId = currentDeviceId,
                    requestedOfUserId = forUserId,
                    requestedOfDeviceId = forDeviceId,
                )
            }.also {
                // Lanvario shot requests are always added as new items, never updated.
                wall.add(it)
                Log.d(TAG, "Create Lanvario shot request on the wall, id=${it.id}, wallItemUserInfo=$wallItemUserInfo")
            }
        }).addTo(compositeDisposable)
    }

    /**
     * Arrow drags and rotations write through here using the anchor request's existing anchorId.
     * That makes each pose update replace the same wall item.
     */
    fun createOrUpdateArAnchorRequest(
        trackableId: ByteArr? = null,
        pose: Pose,
        trackableType: TrackableType,
        anchorId: AnchorId,
        trackableDisposable: CompositeDisposable? = null
    ) {
        // trackableDisposable is cleared only after a successful write, and cleared rather than
        // disposed, so the caller can reuse it.
        var requestDisposable: Disposable? = null
        val disposable = wallItemUserInfo
            .doFinally { requestDisposable?.let { compositeDisposable.delete(it) } }
            .subscribeBy(
                onError = { LanvarioLog.logError(TAG, "Error creating ArAnchorRequest", it) },
                onSuccess = { wallItemUserInfo ->
                    wall.addOrUpdate(
                        createArAnchorRequestWallItem(
                            anchorId = anchorId,
                            currentUserId = wallItemUserInfo.currentUserId,
                            currentDeviceId = wallItemUserInfo.currentDeviceId,
                            forUserId = wallItemUserInfo.forUserId,
                            forDeviceId = wallItemUserInfo.forDeviceId,
                            trackableId = trackableId,
                            pose = pose,
                            trackableType = trackableType
                        )
                    )
                    trackableDisposable?.clear()
                    Log.d(TAG, "Created ArAnchorRequest")
                }
            ).addTo(compositeDisposable)
        requestDisposable = disposable
        if (disposable.isDisposed) compositeDisposable.delete(disposable)
    }

    fun createArrowCatalogItem() {
        roomController.currentUserAndDevice
            .subscribeBy(
                onError = { LanvarioLog.logError(TAG, "Error creating arrow CatalogItem", it) },
                onSuccess = { (user, device) ->
                    wall.add(
                        createCatalogItemWallItem(
                            wallItemId = "__LANVARIO_ARROW_CATALOG__",
                            currentUserId = user.sid,
                            currentDeviceId = device.sid,
                            catalogItemId = "__LANVARIO_ARROW_CATALOG__",
                            billboard = false,
                            onCamera = false,
                            onGlass = false,
                            type = CatalogItem.Type.Arrow(Arrow.Item())
                        )
                    )
                    Log.d(TAG, "Created arrow CatalogItem")
                }
            ).addTo(compositeDisposable)
    }

    fun createArrowElementGroup(
        arrowAnchorId: AnchorId
    ) {
        // The element group is attached to the given arrow anchor, with an identity relative
        // transform.
        roomController.currentUserAndDevice
            .subscribeBy(
                onError = { LanvarioLog.logError(TAG, "Error creating arrow ElementGroup", it) },
                onSuccess = { (user, device) ->
                    wall.add(
                        createElementGroupWallItem(
                            wallItemId = "__LANVARIO_ARROW_ELEMENT_GROUP__",
                            currentUserId = user.sid,
                            currentDeviceId = device.sid,
                            elementGroupId = "__LANVARIO_ARROW_ELEMENT_GROUP__",
                            anchorId = arrowAnchorId,
                            elements = listOf(
                                ElementGroup.ElementPresentation(
                                    element = Element(
                                        id = "__LANVARIO_ARROW_ELEMENT__",
                                        catalogId = "__LANVARIO_ARROW_CATALOG__"
                                    ),
                                    presentation = Presentation(
                                        id = "__LANVARIO_ARROW_PRESENTATION__",
                                        transform = Transform(
                                            position = listOf(0f, 0f, 0f),
                                            rotation = listOf(0f, 0f, 1f),
                                            scale = listOf(1f, 1f, 1f)
                                        ),
                                        type = Presentation.Type.Arrow(Arrow.Presentation())
                                    )
                                )
                            ),
                            offset = Transform(
                                position = listOf(0f, 0f, 0f),
                                rotation = listOf(0f, 0f, 1f),
                                scale = listOf(1f, 1f, 1f)
                            ),
                            focalPoint = null
                        )
                    )
                    Log.d(TAG, "Created arrow ElementGroup")
                }
            ).addTo(compositeDisposable)
    }


    fun dispose() {
        // This also ends the arrow update subscription from init. Motion events sent afterwards
        // have no subscriber.
        compositeDisposable.dispose()
    }
}
