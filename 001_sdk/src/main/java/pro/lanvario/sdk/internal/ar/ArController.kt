/*
 * Connects the device's AR session with the shared room wall in both directions. Scanning and
 * anchor requests on the wall become one stream of tracking updates, and element groups become
 * scene updates once their anchor is active. Local AR results go the other way. Trackables,
 * feature points and anchors are pushed into subjects, batched by the init subscriptions and sent
 * through the RoomController. Trackable, scanning, anchor and session statuses are written to the
 * wall as items, some of them throttled. Property initializers and init blocks run in textual
 * order, so each init block must stay below the subjects it subscribes to.
 */
package pro.lanvario.sdk.internal.ar

import android.view.MotionEvent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import pbandk.ByteArr
import pro.lanvario.ar.sceneform.Scene
import pro.lanvario.commons.model.proto.room.ar.Anchor
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.commons.model.proto.room.ar.WorldMappingStatus
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.extensions.filterArAnchorRequests
import pro.lanvario.sdk.internal.extensions.filterArAnchorStatus
import pro.lanvario.sdk.internal.extensions.filterArScanningRequests
import pro.lanvario.sdk.internal.extensions.filterArSessionStatus
import pro.lanvario.sdk.internal.extensions.filterCatalogItems
import pro.lanvario.sdk.internal.extensions.filterElementGroupEvents
import pro.lanvario.sdk.internal.extensions.filterElementPresentations
import pro.lanvario.sdk.internal.extensions.getPath
import pro.lanvario.sdk.internal.extensions.samplePerGroupWithRepeat
import pro.lanvario.sdk.internal.extensions.toTrackableType
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ArSceneUpdate
import pro.lanvario.sdk.internal.model.ArTrackingUpdate
import pro.lanvario.sdk.internal.model.CatalogId
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.sdk.internal.model.TapEvent
import pro.lanvario.sdk.internal.model.TrackableId
import pro.lanvario.sdk.internal.util.ARROW_ANCHOR_ID_PREFIX
import pro.lanvario.sdk.internal.util.ARROW_ELEMENT_GROUP_ID
import pro.lanvario.sdk.internal.util.createArAnchorStatusWallItem
import pro.lanvario.sdk.internal.util.createArScanningStatusWallItem
import pro.lanvario.sdk.internal.util.createArSessionStatusWallItem
import pro.lanvario.sdk.internal.util.createArTrackableStatusWallItem
import pro.lanvario.sdk.internal.util.generateAnchorId
import pro.lanvario.sdk.internal.util.generateWallItemId
import pro.lanvario.sdk.internal.util.hitTestForFeaturePoints
import pro.lanvario.sdk.internal.wall.WallItemEvent
import pro.lanvario.sdk.internal.wall.WritableRoomWall

/**
 * The wall is both read, for requests, element groups and catalog items, and written, for status
 * items; the RoomController supplies the user and device and receives batches and errors.
 */
internal class ArController(
    private val wall: WritableRoomWall,
    private val roomController: RoomController
) : LanvarioKoinComponent {

    companion object {
        private val TAG = ArController::class.java.simpleName

        val ON_CAMERA_ANCHOR_ID = AnchorId("__CAMERA__")

        /**
         * This fixed id is reused on every arrow tap, so later taps update the same anchor request
         * instead of creating new ones.
         */
        private val ARROW_ANCHOR_ID = generateAnchorId(ARROW_ANCHOR_ID_PREFIX, ARROW_ELEMENT_GROUP_ID)
    }

    /**
     * It is used as a Single of a user and device pair; every status write maps it again into a
     * wall item carrying both sids.
     */
    private val currentUserAndDevice = roomController.currentUserAndDevice

    /**
     * It holds every subscription this controller starts; dispose ends them all together.
     */
    private val compositeDisposable = CompositeDisposable()

    // AR Scanning
    private val scanningRequestUpdates: Observable<ArTrackingUpdate> =
        wall.currentAndFutureEvents
            .filterArScanningRequests()
            .flatMap {
                val wallItemId = it.event.item.id

                // Added and Existing both start scanning, so items already on the wall when
                // subscribing are handled like new ones.
                when (it.event) {
                    is WallItemEvent.Added, is WallItemEvent.Existing -> {
                        // The request must carry a trackableDefinition; a null one throws here and
                        // ends this stream with an error.
                        Observable.just(
                            ArTrackingUpdate.StartScanning(
                                wallItemId,
                                it.data.trackableDefinition!!
                            )
                        )
                    }
                    is WallItemEvent.Removed -> {
                        Observable.just(
                            ArTrackingUpdate.StopScanning(
                                wallItemId
                            )
                        )
                    }
                    is WallItemEvent.Updated -> {
                        // An update is sent as a stop followed by a start for the same wall item
                        // id, so the consumer restarts scanning with the new definition rather
                        // than patching it.
                        Observable.just(
                            ArTrackingUpdate.StopScanning(
                                wallItemId
                            ),
                            ArTrackingUpdate.StartScanning(
                                wallItemId,
                                it.data.trackableDefinition!!
                            )
                        )
                    }
                }
            }

    private val anchorRequestUpdates: Observable<ArTrackingUpdate> =
        wall.currentAndFutureEvents
            .filterArAnchorRequests()
            .flatMap {
                // The anchor id comes from the request's data, not from the wall item id, so
                // Removed and Updated must carry the same anchorId as the Added event.
                val anchorId = AnchorId(it.data.anchorId)

                when (it.event) {
                    is WallItemEvent.Added, is WallItemEvent.Existing -> {
                        Observable.just(
                            ArTrackingUpdate.AddAnchor(
                                anchorId,
                                it.data.run {
                                    TrackableId(
                                        value = trackableId,
                                        type = trackableType
                                    )
                                },
                                it.data.requestedPose!!
                            )
                        )
                    }
                    is WallItemEvent.Removed -> {
                        Observable.just(
                            ArTrackingUpdate.RemoveAnchor(
                                anchorId
                            )
                        )
                    }
                    is WallItemEvent.Updated -> {
                        // Unlike scanning, an updated request becomes a single UpdateAnchor
                        // carrying the new trackable and pose, not a remove and add.
                        Observable.just(
                            ArTrackingUpdate.UpdateAnchor(
                                anchorId,
                                it.data.run {
                                    TrackableId(
                                        value = trackableId,
                                        type = trackableType
                                    )
                                },
                                it.data.requestedPose!!
                            )
                        )
                    }
                }
            }

    /**
     * Scanning and anchor updates are interleaved in the order they arrive.
     */
    val trackingUpdates: Observable<ArTrackingUpdate> =
        scanningRequestUpdates
            .mergeWith(anchorRequestUpdates)

    /**
     * updateSessionStatus feeds it; the init block below turns it into throttled wall writes.
     */
    private val arSessionStatusSource = BehaviorSubject.create<WallItem>()

    val arSessionStatus =
        wall.currentAndFutureItems
            .filterArSessionStatus()

    init {
        // throttleLatest writes the first item at once, then at most the latest one per 500 ms.
        // For example, items at 0, 100 and 300 ms give writes at 0 and about 500 ms.
        // distinctUntilChanged then drops an item equal to the one last written.
        val sessionStatusFuture =
            arSessionStatusSource
                .throttleLatest(500, TimeUnit.MILLISECONDS, Schedulers.computation(), true)
                .distinctUntilChanged()
                .subscribeBy(
                    onError = roomController::onException,
                    onNext = { wallItem ->
                        wall.addOrUpdate(wallItem)
                    }
                )

        compositeDisposable.addAll(sessionStatusFuture)
    }

    // AR Anchors
    private val arAnchorStatus =
        wall.currentAndFutureItems
            .filterArAnchorStatus()

    /**
     * One subject per anchor, created on that anchor's first status update. Its value is the last
     * status accepted, which updateAnchorStatus and updateSessionStatus read to decide about
     * PAUSED.
     */
    private val anchorMap = mutableMapOf<AnchorId, BehaviorSubject<AnchorTrackingStatus>>()

    // Wall Items
    private val _planeTaps = BehaviorSubject.create<TapEvent>()
    /**
     * The tap subjects replay their latest tap to new subscribers.
     */
    val planeTaps: Observable<TapEvent>
        get() = _planeTaps
    private val _featurePointTaps = BehaviorSubject.create<TapEvent>()
    val featurePointTaps: Observable<TapEvent>
        get() = _featurePointTaps
    private val _arrowTaps = BehaviorSubject.create<TapEvent>()
    val arrowTaps: Observable<TapEvent>
        get() = _arrowTaps

    /**
     * The feature points of the latest update; arrow taps are hit-tested against them.
     */
    private var latestFeaturePoints: List<Trackable> = emptyList()

    /**
     * Last status written per trackable, so a status item is written only when it changes.
     */
    private val trackableStatusMap = mutableMapOf<ByteArr, TrackableStatus>()

    /**
     * Resolved from the ROOM Koin scope on first use, so that scope must exist before the arrow
     * methods are first called.
     */
    private val proController: ProController by lazy { getKoin().getScope(Scope.ROOM.name).get() }

    /**
     * Element group events are split by their path, giving one inner stream per path for the life
     * of the subscription.
     */
    private val elementGroups =
        wall.currentAndFutureEvents
            .filterElementGroupEvents()
            .groupBy {
                it.data.getPath()
            }

    val sceneUpdates: Observable<ArSceneUpdate> =
        elementGroups
            .delay {
                // Each group is held back until waitForActiveAnchor completes for the group's
                // anchor id; andThen turns that completion into the item that releases the group.
                arAnchorStatus.waitForActiveAnchor(it.key?.anchorId)
                    .andThen(Observable.just(1))
            }
            .flatMap {
                // Each released group is combined with the element presentations filtered for the
                // same key.
                it
                    .toArSceneUpdates(
                        it.key,
                        wall.currentAndFutureItems
                            .filterElementPresentations(it.key)
                    )
            }

    /**
     * These subjects do not replay, so only items pushed after the init subscriptions exist are
     * batched.
     */
    private val _trackableUpdates = PublishSubject.create<Trackable>()

    private val _featurePointUpdates = PublishSubject.create<Trackable>()

    private val _anchorUpdates = PublishSubject.create<Anchor>()

    private val _elementTaps = BehaviorSubject.create<ElementId>()
    val elementTaps: Observable<ElementId>
        get() = _elementTaps

    val trackableUpdates: Observable<Trackable>
        get() = _trackableUpdates

    val featurePointUpdates: Observable<Trackable>
        get() = _featurePointUpdates

    val anchorUpdates: Observable<Anchor>
        get() = _anchorUpdates

    init {
        // Each feature point opens a window of up to 500 items. Every 200 ms the most recently
        // opened window is taken and sent as one list. The list goes out once that window has
        // received 500 items or the source ends.
        val featurePointBatch =
            featurePointUpdates
                .window(500, 1)
                .sample(200, TimeUnit.MILLISECONDS)
                .flatMapSingle {
                    it.toList()
                }
                .subscribeBy(
                    onError = roomController::onException,
                    onNext = roomController::sendTrackableList
                )

        // Trackables are sampled per TrackableId, so updates for one trackable do not crowd out
        // the others; each result is sent as a list.
        val trackableBatches =
            trackableUpdates
                .samplePerGroupWithRepeat(
                    200,
                    TimeUnit.MILLISECONDS,
                    3
                ) {
                    // The protobuf type may be missing; fall back to INVALID.
                    TrackableId(
                        value = it.id,
                        type = it.type?.toTrackableType() ?: TrackableType.INVALID
                    )
                }
                .subscribeBy(
                    onError = roomController::onException,
                    onNext = roomController::sendTrackableList
                )

        // Same batching as trackables, grouped by AnchorId, with each result sent through
        // sendAnchorList.
        val anchorBatches =
            anchorUpdates
                .samplePerGroupWithRepeat(
                    200,
                    TimeUnit.MILLISECONDS,
                    3
                ) {
                    AnchorId(it.id)
                }
                .subscribeBy(
                    onError = roomController::onException,
                    onNext = roomController::sendAnchorList
                )

        compositeDisposable.addAll(featurePointBatch, trackableBatches, anchorBatches)
    }

    fun updateFeaturePoints(featurePoints: List<Trackable>) {
        // The list is stored before emitting, so sendArrowTapEvent hit-tests against the newest
        // set even while batching is still in progress.
        latestFeaturePoints = featurePoints
        featurePoints.forEach {
            _featurePointUpdates.onNext(it)
        }
    }

    /**
     * The trackable goes out in the batches above; its status is written to the wall as an
     * ArTrackableStatus item when it differs from the last one written for that trackable.
     */
    fun sendTrackable(
        trackable: Trackable,
        trackableDefinition: TrackableDefinition,
        trackableStatus: TrackableStatus
    ) {
        _trackableUpdates.onNext(trackable)

        // put returns the previous status, so the write happens for the first status of a
        // trackable (previous null) or on any change. For example, statuses A, A, B write on the
        // first and third call.
        if (trackableStatusMap.put(trackable.id, trackableStatus) != trackableStatus) {
            currentUserAndDevice
                .map { (user, device) ->
                    createArTrackableStatusWallItem(
                        user.sid,
                        device.sid,
                        trackable.id,
                        trackableStatus,
                        trackableDefinition
                    )
                }
                .subscribeBy(
                    onError = roomController::onException,
                    onSuccess = { wallItem ->
                        wall.addOrUpdate(wallItem)
                    }
                )
                .addTo(compositeDisposable)
        }
    }

    fun sendAnchor(anchor: Anchor) {
        _anchorUpdates.onNext(anchor)
    }

    fun updateScanningStatus(
        scanningRequestId: String,
        scanningStatus: TrackableScanningStatus
    ) {
        currentUserAndDevice
            .map { (user, device) ->
                createArScanningStatusWallItem(
                    user.sid,
                    device.sid,
                    scanningRequestId,
                    scanningStatus
                )
            }
            .subscribeBy(
                onError = roomController::onException,
                onSuccess = { wallItem ->
                    wall.addOrUpdate(wallItem)
                }
            )
            .addTo(compositeDisposable)
    }

    fun removeScanningStatus(requestItemId: String) {
        // The item is removed by an id derived from the request id rather than looked up, so this
        // id scheme has to match the id the scanning status item is created with.
        val wallItemId = generateWallItemId("scanning:$requestItemId", ":status")
        wall.remove(wallItemId)
    }

    fun updateAnchorStatus(anchorId: AnchorId, status: AnchorTrackingStatus) {
        // On the first status for an anchor, a subject is created with its own pipeline. That
        // pipeline throttles to the latest status per 500 ms, drops repeats and writes each status
        // as an anchor status wall item.
        val r =
            anchorMap.getOrPut(anchorId) {
                BehaviorSubject
                    .create<AnchorTrackingStatus>()
                    .also {
                        it.throttleLatest(500, TimeUnit.MILLISECONDS, Schedulers.computation(), true)
                            .distinctUntilChanged()
                            .flatMapSingle { trackingStatus ->
                                currentUserAndDevice
                                    .map { (user, device) ->
                                        createArAnchorStatusWallItem(
                                            user.sid,
                                            device.sid,
                                            anchorId.value,
                                            trackingStatus
                                        )
                                    }
                            }
                            .subscribeBy(
                                onError = roomController::onException,
                                onNext = { wallItem ->
                                    wall.addOrUpdate(wallItem)
                                }
                            )
                            .addTo(compositeDisposable)
                    }
            }

        // A fresh subject has no value, so PAUSED as the first status is dropped. Sequences:
        // NORMAL then PAUSED sends both; PAUSED then PAUSED sends none; LIMITED-like non-NORMAL
        // then PAUSED drops the PAUSED.
        if (status == AnchorTrackingStatus.PAUSED && r.value != AnchorTrackingStatus.NORMAL) {
            // If tracking on the anchor is paused and its status was not previously normal, do not send the
            // paused status.
        } else {
            r.onNext(status)
        }
    }

    fun updateSessionStatus(
        cameraTrackingStatus: CameraTrackingStatus,
        pausedReason: CameraTrackingPausedReason?,
        worldMappingStatus: WorldMappingStatus?
    ) {
        // Send session status per the subscription above.
        var sessionDisposable: Disposable? = null
        // Each call is a one-shot Single whose result goes into the throttled session subject
        // rather than straight to the wall.
        val sessionSubscription = currentUserAndDevice
            .map { (user, device) ->
                createArSessionStatusWallItem(
                    user.sid,
                    device.sid,
                    cameraTrackingStatus,
                    pausedReason,
                    worldMappingStatus
                )
            }
            .doFinally { sessionDisposable?.let { compositeDisposable.delete(it) } }
            .subscribeBy(
                onError = roomController::onException,
                onSuccess = { wallItem ->
                    arSessionStatusSource.onNext(wallItem)
                }
            )
        // If the Single finishes synchronously, doFinally ran while sessionDisposable was still
        // null. In that case the subscription is already disposed after add, and the check below
        // removes it from the composite instead; delete removes without disposing.
        sessionDisposable = sessionSubscription
        compositeDisposable.add(sessionSubscription)
        if (sessionSubscription.isDisposed) compositeDisposable.delete(sessionSubscription)

        // Update anchor subjects per session status change.
        if (cameraTrackingStatus == CameraTrackingStatus.PAUSED) {
            // Only anchors last reported NORMAL are passed PAUSED, which also satisfies the check
            // in updateAnchorStatus. updateAnchorStatus finds their existing subjects, so the map
            // is not changed during this iteration.
            anchorMap
                .forEach { (id, trackingStateStream) ->
                    if (trackingStateStream.value ==
                        AnchorTrackingStatus.NORMAL
                    ) {
                        // Only update active anchors.
                        updateAnchorStatus(id, AnchorTrackingStatus.PAUSED)
                    }
                }
        }
    }

    fun planeTapped(tappedPlane: TapEvent) {
        _planeTaps.onNext(tappedPlane)
    }

    fun featurePointTapped(tappedPoint: TapEvent) {
        _featurePointTaps.onNext(tappedPoint)
    }

    /**
     * Hit-tests the tap against the latest feature points. A hit places the arrow there (the
     * first hit also writes its catalog item and element group; later hits move its anchor) and
     * is emitted on arrowTaps with the hit feature point and pose; a miss emits nothing.
     */
    fun sendArrowTapEvent(tapEvent: MotionEvent, scene: Scene) {
        hitTestForFeaturePoints(
            hitEvent = tapEvent,
            featurePoints = latestFeaturePoints,
            scene = scene
        ).firstOrNull()?.let {
            proController.createOrUpdateArAnchorRequest(it.featurePointHit.id, it.pose, TrackableType.FEATURE_POINT, ARROW_ANCHOR_ID)
            // _arrowTaps having no value means no arrow tap was emitted yet. The onNext below must
            // stay after this check, or the first tap would skip creating the catalog item and
            // element group.
            if (!_arrowTaps.hasValue()) {
                proController.createArrowCatalogItem()
                proController.createArrowElementGroup(ARROW_ANCHOR_ID)
            }
            _arrowTaps.onNext(TapEvent(it.featurePointHit, it.pose))
        }
    }

    /**
     * Arrow drags and rotations are worked out by the room's ProController.
     */
    fun sendArrowMotionEvent(event: MotionEvent, scene: Scene) {
        proController.sendArrowMotionEvent(event, scene)
    }

    fun getCatalogItem(id: CatalogId): Single<CatalogItem> {
        // Reads the current wall items, not future ones, so the result is known only once
        // currentItems completes. No match gives UnknownCatalogItemException, and more than one
        // match makes singleElement fail with IllegalArgumentException.
        return wall
            .currentItems
            .filterCatalogItems()
            .filter {
                it.data.id == id.value
            }
            .map {
                it.data
            }
            .singleElement()
            .switchIfEmpty(Single.error(UnknownCatalogItemException(id)))
    }

    fun onElementTapped(elementId: ElementId) {
        _elementTaps.onNext(elementId)
    }

    fun dispose() {
        // After this, any subscription the status methods add to the disposed composite is
        // disposed at once, so no further wall writes happen.
        compositeDisposable.dispose()
    }
}
