/*
 * Runs a tutorial as a state machine whose states are kept on the room wall. Each move between a
 * step, an anchor and an exit state updates the wall's element groups, catalog and strings, then
 * publishes the new TutorialState there. The constructor loads the tutorials already on the wall
 * and keeps that map current from added wall items. It also wires handlers for scanning-status
 * errors, anchor statuses and element taps, then enters the starting tutorial's initial state.
 * Every transition goes through moveToState, which tears down what the old state owned before
 * adding what the new one needs. Anchor states subscribe to AR input through trackableDisposable,
 * which each move clears, and a back stack of earlier step states lets goBack and a recovered
 * anchor return to where the user was.
 */
package pro.lanvario.sdk.internal.tutorial

import android.util.Log
import androidx.annotation.VisibleForTesting
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.ArrayDeque
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.Trackable
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.Destination
import pro.lanvario.model.proto.Step
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.TutorialState
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.AnchorTrackingStatusException
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.ArScanningStatusException
import pro.lanvario.sdk.internal.ar.ProController
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.filterArAnchorStatus
import pro.lanvario.sdk.internal.extensions.filterArScanningStatus
import pro.lanvario.sdk.internal.extensions.isSimilarType
import pro.lanvario.sdk.internal.extensions.matchesAlignment
import pro.lanvario.sdk.internal.extensions.pollLastUntil
import pro.lanvario.sdk.internal.extensions.toPlatformPose
import pro.lanvario.sdk.internal.extensions.toTrackableType
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.sdk.internal.model.TapEvent
import pro.lanvario.sdk.internal.util.createArAnchorRequestWallItemId
import pro.lanvario.sdk.internal.util.createArScanningRequestWallItemId
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.WallItemEvent
import pro.lanvario.sdk.internal.wall.WritableRoomWall

@Suppress("TooManyFunctions")
internal class TutorialController(
    private val wall: WritableRoomWall,
    private val arController: ArController,
    private val roomController: RoomController,
    private val startingTutorialId: String
) : LanvarioKoinComponent {
    /**
     * Resolved from the Koin scope named after Scope.ROOM, so that scope must already exist when
     * this controller is constructed.
     */
    private val proController: ProController = getKoin().getScope(Scope.ROOM.name).get()

    /**
     * Owns every subscription made in the constructor, plus trackableDisposable; dispose() ends
     * them all at once.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds only the subscriptions of the current anchor state. moveToState clears it on each
     * transition, which unsubscribes them but, unlike dispose, leaves the container usable for the
     * next anchor state.
     */
    private var trackableDisposable = CompositeDisposable()

    /**
     * Tutorials by id, seeded from the wall in the constructor and extended or replaced as
     * tutorial items are added later; lookups go through getTutorial or
     * buildTutorialStateFromDestination.
     */
    private val tutorials: MutableMap<String, Tutorial>

    /**
     * The state last passed to moveToState. Several handlers read its tutorial id at the moment
     * they run rather than capturing it when they subscribe.
     */
    internal var currentState = TutorialState()
    val tutorialStates: Observable<TutorialState>

    /**
     * Earlier states, pushed only when leaving a step state, so goBack and anchor recovery return
     * to steps and never to anchor or exit screens.
     */
    private val backStack = ArrayDeque<TutorialState>()

    init {
        // Registering the anchor container here means dispose() also ends whatever anchor
        // subscriptions are live at that moment.
        compositeDisposable.add(trackableDisposable)

        // Load the tutorials currently on the wall
        tutorials = wall.currentItems
            .filterTutorials()
            .map { it.data }
            .toMap { it.id }
            .blockingGet()

        // Observe tutorial state changes on the wall
        tutorialStates = wall.currentAndFutureItems
            .filterTutorialState()
            .map { it.data }

        // Keeps the tutorial map current: a tutorial added later under an id already in the map
        // replaces the stored one, so later transitions use the newest data.
        wall.currentAndFutureEvents
            .filter { it is WallItemEvent.Added<*> }
            .cast(WallItemEvent.Added::class.java)
            .map { it.item as WallItem }
            .filterTutorials()
            .subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Error receiving tutorials from the wall", it)
                },
                onNext = { typedTutorial ->
                    tutorials[typedTutorial.data.id] = typedTutorial.data
                }
            )
            .addTo(compositeDisposable)

        // Only error statuses answering the scanning request of the tutorial that is current when
        // the status arrives are reported; statuses for other tutorials and non-error statuses are
        // dropped.
        wall.currentAndFutureItems
            .filterArScanningStatus()
            .filter { scanningStatus ->
                createArScanningRequestWallItemId(currentState.tutorialId) == scanningStatus.data.inResponseToWallItemId &&
                    scanningStatus.data.status is TrackableScanningStatus.ERROR
            }
            .subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Error receiving ArScanningStatuses", it)
                },
                onNext = { scanningStatus ->
                    handleScanningStatusError(scanningStatus)
                }
            )
            .addTo(compositeDisposable)

        // Every anchor status is passed on; handleUpdatedAnchorStatus itself ignores statuses for
        // anchors other than the current tutorial's.
        wall.currentAndFutureItems
            .filterArAnchorStatus()
            .subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Error receiving ArAnchorStatuses", it)
                },
                onNext = { arAnchorStatus -> handleUpdatedAnchorStatus(arAnchorStatus) }
            )
            .addTo(compositeDisposable)

        // Element taps drive step transitions; taps that match no transition of the current step
        // are ignored.
        arController.elementTaps
            .subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Error receiving element tap", it)
                },
                onNext = { elementId -> handleElementTap(elementId) }
            )
            .addTo(compositeDisposable)

        // The initial move runs last, so all wall handlers are attached first, and it skips the
        // back stack so the first state has nothing behind it. An unknown starting id throws and
        // aborts construction.
        tutorials[startingTutorialId]?.let { startingTutorial ->
            val startingState = initialTutorialState(tutorials, startingTutorial)
            moveToState(startingState, shouldAddToBackStack = false)
        } ?: run {
            throw IllegalArgumentException("Started with an unknown tutorial ID: $startingTutorialId")
        }
    }

    fun getCurrentState(): TutorialState {
        return currentState
    }

    @VisibleForTesting
    fun getTutorial(tutorialId: String): Tutorial {
        // Throws UnknownTutorialException instead of returning null, so every caller holding an id
        // missing from the map fails at once.
        return tutorials[tutorialId] ?: throw UnknownTutorialException(tutorialId)
    }

    /**
     * Returns false only when the tutorial is the starting one and the current step is its start
     * step. Example: on step s1 of the starting tutorial whose start is s1, both flags are true
     * and the result is false; in an anchor state the step id is null, so the result is true.
     */
    fun canMoveBack(): Boolean {
        val tutorial = getTutorial(currentState.tutorialId)
        val currentStepId = currentState.step?.id
        val startingStepId = tutorial.start?.step?.stepId

        // If we're on the first step of the first tutorial, don't allow going back
        val isStartingTutorial = currentState.tutorialId == startingTutorialId
        val isStartingStep = currentStepId != null &&
            startingStepId != null &&
            currentStepId == startingStepId
        return !isStartingStep || !isStartingTutorial
    }

    /**
     * Returns whether a state was restored. From an anchor state the predicate asks for the last
     * state belonging to a different tutorial; otherwise the most recent entry is popped. The
     * restored state is not pushed again, so repeated back presses keep walking backwards.
     */
    fun goBack(): Boolean {
        val nextState: TutorialState? = if (currentState.type is TutorialState.Type.Anchor) {
            // If on anchor, go back to the last state of another tutorial
            backStack.pollLastUntil { it.tutorialId != currentState.tutorialId }
        } else {
            backStack.pollLast()
        }

        return if (nextState != null) {
            moveToState(nextState, shouldAddToBackStack = false)
            true
        } else {
            false
        }
    }

    /**
     * The destination is resolved against the current tutorial, and the current state is pushed
     * onto the back stack if it is a step.
     */
    fun moveToDestination(destination: Destination?) {
        val currentTutorial = getTutorial(currentState.tutorialId)
        val destinationState = determineDestinationState(tutorials, currentTutorial, destination)
        moveToState(destinationState)
    }

    /**
     * Ends every subscription, including the anchor ones; nothing is removed from the wall here.
     */
    fun dispose() {
        Log.d(TAG, "Exiting")
        compositeDisposable.dispose()
    }

    /**
     * The one place where currentState changes. The back-stack push and teardown use the old
     * currentState. The new tutorial's resources are added before its step groups. currentState is
     * assigned before anchor subscriptions start, because subscribeForAnchorType reads
     * currentState.tutorialId for its scanning request.
     */
    private fun moveToState(nextState: TutorialState, shouldAddToBackStack: Boolean = true) {
        // An empty current tutorial id is treated as no tutorial entered yet, so nothing is pushed
        // or torn down and the next tutorial's resources are added.
        val isStartingInitialTutorial = currentState.tutorialId == ""
        val isChangingTutorial = nextState.tutorialId != currentState.tutorialId
        val isStartingTutorial = isChangingTutorial || isStartingInitialTutorial
        val nextStep = nextState.step

        if (!isStartingInitialTutorial) {
            val isCurrentlyOnStep = currentState.type is TutorialState.Type.Step
            // An exit counts as leaving even with the same tutorial id, so exiting also strips the
            // tutorial's catalog, strings, anchor group and anchor request.
            val isLeavingTutorial = isChangingTutorial || nextState.type is TutorialState.Type.Exited
            // Add previous state to backstack, if on step
            if (shouldAddToBackStack && isCurrentlyOnStep) {
                // Only step states are remembered; anchor and exit states never enter the back
                // stack.
                backStack.addLast(currentState)
            }

            val currentTutorial = getTutorial(currentState.tutorialId)
            // An anchor or exit state has no step to show, so the current step's groups on both
            // the world anchor and the camera anchor are removed.
            if (nextStep == null) {
                // Remove any leftover elements
                removeStepElementGroupsFromWall(currentTutorial)
            }

            // Cleanup any leftovers (catalog, anchor elementGroup, etc.)
            if (isLeavingTutorial) {
                // Remove any leftover elements
                removeStepElementGroupsFromWall(currentTutorial)

                // Tutorial-scoped teardown happens only when switching tutorials or exiting;
                // moving between steps of one tutorial keeps the anchor group, catalog and
                // strings.
                removeAnchorElementGroupFromWall(currentTutorial)
                wall.removeTutorialCatalog(currentTutorial)
                wall.removeTutorialStrings(currentTutorial)
                // Remove ArAnchorRequest if we're leaving the tutorial
                removeArAnchorRequest(currentTutorial)
            }
        }

        val nextTutorial = getTutorial(nextState.tutorialId)
        // Resources for an entered tutorial are added here, including when it is re-entered after
        // being left earlier.
        if (isStartingTutorial) {
            wall.addTutorialStrings(nextTutorial)
            wall.addTutorialCatalog(nextTutorial)
            addAnchorElementGroupToWall(nextTutorial)
        }

        // Between steps of one tutorial nothing was removed above, so this call is what brings the
        // camera and world groups to the new step.
        if (nextStep != null) {
            updateStepElementGroupsOnWall(nextTutorial, nextStep)
        }

        // Send current state to the Wall
        currentState = nextState
        wall.updateTutorialState(nextState)
        // Cleared after the state is stored and before new subscriptions are made below, so taps
        // and trackable updates from a previous anchor state stop creating requests once the state
        // has moved on.
        trackableDisposable.clear()

        val nextType = nextState.type
        if (nextType is TutorialState.Type.Exited) {
            // An exit hands the destination's exit code to RoomController and starts no AR
            // subscriptions.
            roomController.onTutorialExited(
                exitCode = nextType.value.exitCode
            )
        } else if (nextType is TutorialState.Type.Anchor) {
            // An anchor whose trackable or trackable type is null starts no AR subscription.
            nextType.value.trackable?.let { trackableDefinition ->
                trackableDefinition.type?.let { definitionType ->
                    subscribeForAnchorType(definitionType, trackableDefinition)
                }
            }
        }
    }

    /**
     * Each trackable type listens to a different AR source, and all of them go into
     * trackableDisposable so the next transition ends them. For every type a scanning request is
     * then created for the current tutorial, whose id the constructor's scanning-error filter
     * later matches.
     */
    private fun subscribeForAnchorType(type: TrackableDefinition.Type<*>, trackableDefinition: TrackableDefinition) {
        when (type) {
            is TrackableDefinition.Type.Plane -> {
                // Plane taps become anchor requests only when the tapped plane's alignment matches
                // the definition's plane.
                arController.planeTaps
                    .subscribeBy(
                        onError = {
                            LanvarioLog.logError(TAG, "Error receiving element tap", it)
                        },
                        onNext = { tapEvent -> handlePlaneTap(tapEvent, trackableDefinition) }
                    )
                    .addTo(trackableDisposable)
            }
            is TrackableDefinition.Type.FeaturePoint -> {
                // Every feature-point tap is used, with no filter on the tapped trackable.
                arController.featurePointTaps
                    .subscribeBy(
                        onError = {
                            Log.d(TAG, "Error receiving feature point updates from ArController")
                        },
                        onNext = { tapEvent ->
                            handleFeaturePointTap(tapEvent)
                        }
                    )
                    .addTo(trackableDisposable)
            }
            is TrackableDefinition.Type.Static -> {
                // Static anchors need no user input. The first session status with normal camera
                // tracking triggers a single anchor request, and firstOrError ends after that item
                // or errors if the stream completes first.
                arController.arSessionStatus.filter {
                    it.cameraTrackingStatus == CameraTrackingStatus.NORMAL
                }.firstOrError()
                    .subscribeBy(
                        onError = {
                            Log.d(TAG, "Error getting ar session status from ArController")
                        },
                        onSuccess = {
                            sendStaticAnchorRequest(trackableDefinition)
                        }
                    )
                    .addTo(trackableDisposable)
            }
            else ->
                arController.trackableUpdates.subscribeBy(
                    onError = {
                        Log.d(TAG, "Error receiving trackable updates from ArController", it)
                    },
                    onNext = { trackable ->
                        handleTrackableUpdates(trackable)
                    }
                ).addTo(trackableDisposable)
        }
        proController.createArScanningRequest(
            trackableDefinition,
            currentState.tutorialId
        )
    }

    /**
     * The anchor's elements form the tutorial-scoped group, passed with no step; a tutorial
     * without an anchor passes an empty element list.
     */
    private fun addAnchorElementGroupToWall(tutorial: Tutorial) {
        wall.addOrUpdateTutorialElementGroup(
            tutorial,
            null,
            anchorId = tutorial.anchorId,
            elements = tutorial.anchor?.anchorElements.orEmpty()
        )
    }

    /**
     * Splits the step's elements by their catalog item's onCamera flag. Example: elements a (on
     * camera) and b (world) give a camera group [a] under ON_CAMERA_ANCHOR_ID and a world group
     * [b] under the tutorial's anchor id. Both groups are written even when one list is empty.
     */
    private fun updateStepElementGroupsOnWall(tutorial: Tutorial, step: Step) {
        val (cameraElements, worldElements) = step.elements.partition {
            tutorial.getCatalogItem(tutorial.getTutorialElement(it)).onCamera
        }

        wall.addOrUpdateTutorialElementGroup(
            tutorial,
            step,
            anchorId = ArController.ON_CAMERA_ANCHOR_ID,
            elements = cameraElements
        )
        wall.addOrUpdateTutorialElementGroup(
            tutorial,
            step,
            anchorId = tutorial.anchorId,
            elements = worldElements
        )
    }

    /**
     * Removes the STEP-scoped groups under both anchors that updateStepElementGroupsOnWall writes
     * to; the TUTORIAL-scoped anchor group stays.
     */
    private fun removeStepElementGroupsFromWall(tutorial: Tutorial) {
        wall.removeTutorialElementGroup(
            tutorial,
            scope = ElementGroupScope.STEP,
            anchorId = tutorial.anchorId
        )
        wall.removeTutorialElementGroup(
            tutorial,
            scope = ElementGroupScope.STEP,
            anchorId = ArController.ON_CAMERA_ANCHOR_ID
        )
    }

    /**
     * Counterpart of addAnchorElementGroupToWall, called only when leaving a tutorial.
     */
    private fun removeAnchorElementGroupFromWall(tutorial: Tutorial) {
        wall.removeTutorialElementGroup(
            tutorial,
            scope = ElementGroupScope.TUTORIAL,
            anchorId = tutorial.anchorId
        )
    }

    /**
     * Reports the failure to RoomController with the id of the request that the status answered;
     * the tutorial state does not change.
     */
    private fun handleScanningStatusError(arScanningStatus: TypedWallItem<WallItem, WallItem.ArScanningStatus>) {
        roomController.onException(ArScanningStatusException(arScanningStatus.data.inResponseToWallItemId))
    }

    /**
     * Reacts to tracking changes of the current tutorial's anchor: NORMAL resumes, PAUSED and
     * STOPPED return to the initial state, and ERROR escalates. Example: in step s2 of tutorial T
     * the anchor pauses, so s2 is pushed and T's anchor state is shown; when tracking becomes
     * NORMAL the back stack ends in s2 of T, which is restored.
     */
    private fun handleUpdatedAnchorStatus(arAnchorStatusItem: TypedWallItem<WallItem, WallItem.ArAnchorStatus>) {
        val currentTutorial = getTutorial(currentState.tutorialId)
        val arAnchorStatus = arAnchorStatusItem.data

        // Skip if not handling the same anchor
        if (AnchorId(arAnchorStatus.anchorId) != currentTutorial.anchorId) {
            return
        }

        when (arAnchorStatus.trackingStatus) {
            AnchorTrackingStatus.NORMAL -> {
                // Remove ArScanningStatus
                wall.remove(createArScanningRequestWallItemId(currentState.tutorialId))

                // Go back to the last state of this tutorial, or to its start
                val lastState = backStack.peekLast()
                // Only the top of the back stack is checked. If it is empty or belongs to another
                // tutorial, the tutorial restarts at its start destination. The restored state is
                // not pushed again, because the current state is an anchor state.
                if (lastState?.tutorialId == currentState.tutorialId) {
                    moveToState(backStack.removeLast())
                } else {
                    moveToDestination(currentTutorial.start)
                }
            }
            // STOPPED also withdraws the anchor request before returning to the initial state;
            // PAUSED keeps the request.
            AnchorTrackingStatus.STOPPED -> {
                // Remove ArAnchorRequest
                removeArAnchorRequest(currentTutorial)

                // Move to initial tutorial state
                val initialState = initialTutorialState(tutorials, currentTutorial)
                moveToState(initialState)
            }
            AnchorTrackingStatus.PAUSED -> {
                // Move to initial tutorial state
                val initialState = initialTutorialState(tutorials, currentTutorial)
                moveToState(initialState)
            }
            // ERROR withdraws the request and reports the failure but leaves the tutorial state
            // unchanged.
            AnchorTrackingStatus.ERROR -> {
                // Remove ArAnchorRequest
                removeArAnchorRequest(currentTutorial)

                roomController.onException(AnchorTrackingStatusException(arAnchorStatusItem.data.anchorId))
            }
            else -> {}
        }
    }

    private fun handleElementTap(elementId: ElementId) {
        // Find a transition that corresponds to tapping the element
        // and move to that destination.
        val currentStep = currentState.step
        // Takes the first element-tap transition of the current step whose element id matches.
        // Other kinds of transition, and taps while no step is shown, lead nowhere.
        val destinationToMove = currentStep?.transitions
            ?.mapNotNull { it.elementTap }
            ?.filter { elementTap -> elementTap.elementId == elementId.value }
            ?.map { elementTap -> elementTap.destination }
            ?.firstOrNull()
        if (destinationToMove != null) {
            moveToDestination(destinationToMove)
        }
    }

    private fun handlePlaneTap(tapEvent: TapEvent, trackableDefinition: TrackableDefinition) {
        val trackable = tapEvent.trackable
        val plane = trackableDefinition.plane
        // With no plane in the definition the tap is dropped. Otherwise the request carries the
        // tapped trackable's id and the hit pose.
        if (plane != null && plane.matchesAlignment(trackable.plane?.alignment)) {
            // No request is sent if the tutorial has no anchor.
            val anchorId = getTutorial(currentState.tutorialId).anchor?.anchorId
            anchorId?.let {
                proController.createOrUpdateArAnchorRequest(
                    trackableId = trackable.id,
                    pose = tapEvent.pose,
                    trackableType = TrackableType.PLANE,
                    anchorId = AnchorId(it),
                    trackableDisposable = trackableDisposable
                )
            }
        }
    }

    private fun handleFeaturePointTap(tapEvent: TapEvent) {
        val anchorId = getTutorial(currentState.tutorialId).anchor?.anchorId
        anchorId?.let {
            proController.createOrUpdateArAnchorRequest(
                trackableId = tapEvent.trackable.id,
                pose = tapEvent.pose,
                trackableType = TrackableType.FEATURE_POINT,
                anchorId = AnchorId(it),
                trackableDisposable = trackableDisposable
            )
        }
    }

    /**
     * Turns a trackable update into an anchor request when its type is similar to the anchor's.
     * Updates missing a type or pose, or arriving while the tutorial's anchor has no trackable
     * type, are skipped. Each matching update calls createOrUpdateArAnchorRequest with its latest
     * pose.
     */
    private fun handleTrackableUpdates(trackable: Trackable) {
        val anchorTrackableType = getTutorial(currentState.tutorialId).anchor?.trackable?.type ?: return
        val trackableType = trackable.type ?: return
        val pose = trackable.pose ?: return
        if (anchorTrackableType.isSimilarType(trackableType)) {
            val anchorId = getTutorial(currentState.tutorialId).anchor?.anchorId
            anchorId?.let {
                proController.createOrUpdateArAnchorRequest(
                    trackableId = trackable.id,
                    pose = pose,
                    trackableType = trackableType.toTrackableType(),
                    anchorId = AnchorId(it),
                    trackableDisposable = trackableDisposable
                )
            }
        }
    }

    /**
     * Builds a request from the definition's fixed transform, with no trackable id; missing static
     * data, transform or anchor id means nothing is sent.
     */
    private fun sendStaticAnchorRequest(trackableDefinition: TrackableDefinition) {
        val static = trackableDefinition.static ?: return
        val pose = static.transform?.toPlatformPose() ?: return
        val anchorId = getTutorial(currentState.tutorialId).anchor?.anchorId ?: return
        proController.createOrUpdateArAnchorRequest(
            trackableId = null,
            pose = pose,
            trackableType = TrackableType.STATIC,
            anchorId = AnchorId(anchorId),
            trackableDisposable = trackableDisposable
        )
    }

    private fun removeArAnchorRequest(currentTutorial: Tutorial) {
        // Does nothing when the tutorial's anchor id is empty; otherwise removes the wall item
        // whose id is derived from that anchor id.
        currentTutorial.anchorId.takeIf { it.value.isNotEmpty() }?.let {
            wall.remove(createArAnchorRequestWallItemId(currentTutorial.anchorId.value))
        }
    }

    /**
     * Maps a destination to a state: a step of the current tutorial, the initial state of another
     * tutorial, or an exit state. A null destination or an unrecognised type throws
     * UnsupportedDestinationTypeException naming the current tutorial.
     */
    private fun determineDestinationState(
        tutorials: Map<String, Tutorial>,
        currentTutorial: Tutorial,
        destination: Destination?
    ): TutorialState {
        return when (val destinationType = destination?.type) {
            is Destination.Type.Step -> {
                buildStepStateFromDestination(currentTutorial, destinationType.value)
            }
            is Destination.Type.Tutorial -> {
                buildTutorialStateFromDestination(tutorials, destinationType.value)
            }
            is Destination.Type.Exit -> {
                buildExitStateFromDestination(currentTutorial, destinationType.value)
            }
            else -> {
                throw UnsupportedDestinationTypeException(currentTutorial.id)
            }
        }
    }

    // The initial state for a tutorial: the anchor state if the tutorial has an anchor
    // with a trackable type, otherwise the state of its start destination.
    private fun initialTutorialState(tutorials: Map<String, Tutorial>, tutorial: Tutorial): TutorialState {
        // An anchor without a trackable type is treated like no anchor, so the tutorial opens at
        // its start destination.
        return tutorial.anchor?.let { anchor ->
            if (anchor.trackable?.type != null) {
                TutorialState(
                    tutorial.id,
                    type = TutorialState.Type.Anchor(anchor)
                )
            } else {
                determineDestinationState(tutorials, tutorial, tutorial.start)
            }
        } ?: determineDestinationState(tutorials, tutorial, tutorial.start)
    }

    private fun buildStepStateFromDestination(
        tutorial: Tutorial,
        stepDestination: Destination.Step
    ): TutorialState {
        // first throws NoSuchElementException when the tutorial has no step with the requested id.
        return tutorial.steps.first { it.id == stepDestination.stepId }.let { step ->
            TutorialState(
                tutorial.id,
                type = TutorialState.Type.Step(step)
            )
        }
    }

    private fun buildTutorialStateFromDestination(
        tutorials: Map<String, Tutorial>,
        tutorialDestination: Destination.Tutorial
    ): TutorialState {
        // Entering another tutorial starts at its initial state, which may be its anchor state; an
        // id not in the map throws UnknownTutorialException.
        val nextTutorial = tutorials[tutorialDestination.tutorialId]
            ?: throw UnknownTutorialException(tutorialDestination.tutorialId)
        return initialTutorialState(tutorials, nextTutorial)
    }

    private fun buildExitStateFromDestination(
        tutorial: Tutorial,
        exitDestination: Destination.Exit
    ): TutorialState {
        return buildExitState(tutorial.id, exitDestination.exitCode)
    }

    /**
     * Exit states keep the tutorial id, because moveToState calls
     * getTutorial(nextState.tutorialId) for every state, exits included.
     */
    private fun buildExitState(tutorialId: String, exitCode: String): TutorialState {
        return TutorialState(
            tutorialId,
            type = TutorialState.Type.Exited(
                TutorialState.Exited(
                    exitCode
                )
            )
        )
    }

    private companion object {
        val TAG: String = TutorialController::class.java.simpleName
    }
}
