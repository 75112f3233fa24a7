/*
 * Runs a tutorial as a state machine whose items live on a shared wall. The constructor reads the
 * tutorials from the wall, subscribes to new tutorials, AR scanning and anchor status items, and
 * element taps, and then enters the starting tutorial's initial state. Every transition goes
 * through moveToState. It swaps the old tutorial's wall items for the new one's, publishes the new
 * TutorialState to the wall and, for anchor states, subscribes to the matching AR input. That
 * input ends in an anchor request on the wall. A later anchor status with NORMAL tracking moves
 * the flow on to a saved step or to the tutorial's start.
 */
package pro.lanvario.sdk.internal.tutorial

import android.util.Log

import androidx.annotation.VisibleForTesting

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayDeque

import pbandk.ByteArr

import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.ArSessionStatus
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
import pro.lanvario.sdk.internal.ar.AnchorId
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.TapEvent
import pro.lanvario.sdk.internal.ar.filterArAnchorStatus
import pro.lanvario.sdk.internal.ar.filterArScanningStatus
import pro.lanvario.sdk.internal.ar.matchesAlignment
import pro.lanvario.sdk.internal.ar.toPlatformPose
import pro.lanvario.sdk.internal.extensions.isSimilarType
import pro.lanvario.sdk.internal.extensions.pollLastUntil
import pro.lanvario.sdk.internal.extensions.toTrackableType
import pro.lanvario.sdk.internal.util.createArAnchorRequestWallItem
import pro.lanvario.sdk.internal.util.createArAnchorRequestWallItemId
import pro.lanvario.sdk.internal.util.createArScanningRequestWallItem
import pro.lanvario.sdk.internal.util.createArScanningRequestWallItemId
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.WallItemEvent
import pro.lanvario.sdk.internal.wall.WritableLanvarioWall

/**
 * Controls the flow of steps in an AR [Tutorial], which includes moving between tutorials and
 * steps, interacting with parts of the UI and anchoring.
 */
internal class TutorialController(
	private val wall: WritableLanvarioWall,
	private val arController: ArController,
	private val roomController: RoomController,
	private val startingTutorialId: String
) {

	companion object {
		internal val TAG = TutorialController::class.java.simpleName
	}

	/**
	 * Holds every long-lived subscription, including trackableDisposable, which init adds to it,
	 * so dispose() tears all of them down at once.
	 */
	private val compositeDisposable = CompositeDisposable()

	/**
	 * The [CompositeDisposable] that holds the disposables for subscriptions related to tracking an anchor.
	 * Set as a [CompositeDisposable] so that multiple disposables can be added that are associated with
	 * the same lifecycle (ie the anchor tracking lifecycle as a whole)
	 */
	private var trackableDisposable = CompositeDisposable()

	/**
	 * The tutorials found on the wall, keyed by tutorial id.
	 */
	private val tutorials: MutableMap<String, Tutorial>

	/**
	 * The current tutorial state.
	 */
	var currentState: TutorialState = TutorialState()
		/**
		 * Only moveToState assigns this, and the stream handlers read its tutorialId at emission
		 * time.
		 */
		private set

	/**
	 * Provides an [Observable] of the [TutorialState] as it progresses through all of the tutorials.
	 */
	val tutorialStates: Observable<TutorialState>

	/**
	 * Holds earlier Step states, pushed only on forward moves. goBack and a NORMAL anchor status
	 * pop from it. Anchor and Exited states are never pushed.
	 */
	private val backStack = ArrayDeque<TutorialState>()

	@VisibleForTesting
	fun getTutorial(tutorialId: String): Tutorial {
		// Every lookup of the current or next tutorial goes through here, so an id missing from
		// the map fails with UnknownTutorialException rather than returning null.
		return tutorials[tutorialId] ?: throw UnknownTutorialException(tutorialId)
	}

	fun canMoveBack(): Boolean {
		// Returns false only on the first step of the starting tutorial. For example, in tutorial
		// "a" that starts at step "s1", being on s1 gives false. If either step id is null,
		// isFirstStep is false and the result is true. Only the current state is inspected.
		val currentTutorial = getTutorial(currentState.tutorialId)
		val currentStepId = currentState.step?.id
		val firstStepId = currentTutorial.start?.step?.stepId
		val isFirstTutorial = currentState.tutorialId == startingTutorialId
		val isFirstStep = currentStepId != null && firstStepId != null && currentStepId == firstStepId
		return !(isFirstStep && isFirstTutorial)
	}

	/**
	 * Move back to the previous step if it exists.
	 */
	fun goBack(): Boolean {
		// In an anchor state, pollLastUntil is given a predicate that holds for entries outside
		// the current tutorial. From any other state type, the most recent entry is popped.
		val previousState = if (currentState.type is TutorialState.Type.Anchor) {
			backStack.pollLastUntil { it.tutorialId != currentState.tutorialId }
		} else {
			backStack.pollLast()
		}

		previousState?.let {
			// goingBack = true keeps moveToState from pushing the state being left back onto the
			// stack. An empty stack yields false.
			moveToState(previousState, goingBack = true)
			return true
		}

		return false
	}

	fun moveToDestination(destination: Destination?) {
		val tutorial = getTutorial(currentState.tutorialId)
		// The whole tutorials map is passed, so the resolved state may name another tutorial,
		// which moveToState handles as a tutorial switch.
		val newState = determineDestinationState(tutorials, tutorial, destination)
		moveToState(newState, goingBack = false)
	}

	/**
	 * Called when a tutorial is exiting. Clean up any necessary resources.
	 */
	fun dispose() {
		Log.d(TAG, "Exiting")
		// Disposes the nested trackableDisposable as well. Items already on the wall are left in
		// place.
		compositeDisposable.dispose()
	}

	/**
	 * Move to the given state and update the [TutorialState] item on the wall.
	 */
	private fun moveToState(nextState: TutorialState, goingBack: Boolean = false) {
		// Before the first move, currentState is the default TutorialState with an empty
		// tutorialId, so there is no old tutorial to clean up.
		val startingInitialTutorial = currentState.tutorialId.isEmpty()
		val startingTutorial = startingInitialTutorial || nextState.tutorialId != currentState.tutorialId
		val startingStep = nextState.step != null
		if (!startingInitialTutorial) {
			// Only Step states are saved, and only when moving forward.
			if (currentState.type is TutorialState.Type.Step && !goingBack) {
				// Save the previous StepState so it can be revisited
				backStack.addLast(currentState)
			}
			val currentTutorial = getTutorial(currentState.tutorialId)
			// The next state has no step (an anchor or exit state), so the step element groups are
			// taken off the wall.
			if (!startingStep) {
				removeStepElementGroupsFromWall(currentTutorial)
			}
			// On a tutorial switch or exit, every wall item tied to the old tutorial is removed,
			// including its anchor request.
			if (startingTutorial || nextState.type is TutorialState.Type.Exited) {
				removeStepElementGroupsFromWall(currentTutorial)
				removeAnchorElementGroupFromWall(currentTutorial)
				TutorialExtensions.removeTutorialCatalog(wall, currentTutorial)
				TutorialExtensions.removeTutorialStrings(wall, currentTutorial)
				removeArAnchorRequest(currentTutorial)
			}
		}
		// The next tutorial is looked up even for an Exited state, so its id must be in the map.
		val newTutorial = getTutorial(nextState.tutorialId)
		if (startingTutorial) {
			TutorialExtensions.addTutorialStrings(wall, newTutorial)
			TutorialExtensions.addTutorialCatalog(wall, newTutorial)
			addAnchorElementGroupToWall(newTutorial)
		}
		// Step groups use addOrUpdate, so the new step's elements replace the previous step's in
		// the same groups.
		nextState.step?.let {
			updateStepElementGroupsOnWall(newTutorial, it)
		}
		// Assigned before the wall update and the subscriptions below, because their handlers read
		// currentState.tutorialId.
		currentState = nextState
		TutorialExtensions.updateTutorialState(wall, nextState)
		// clear() disposes the previous anchor state's tap or update subscriptions but keeps the
		// container usable, unlike dispose(). Other state types get no new subscription.
		trackableDisposable.clear()
		when (val type = nextState.type) {
			is TutorialState.Type.Anchor -> {
				type.value.trackable?.let { definition ->
					definition.type?.let {
						subscribeForAnchorType(it, definition)
					}
				}
			}
			is TutorialState.Type.Exited -> roomController.onTutorialExited(type.value.exitCode)
		}
	}

	private fun subscribeForAnchorType(
		type: TrackableDefinition.Type<*>,
		trackableDefinition: TrackableDefinition
	) {
		// Plane and feature point types listen to taps, Static waits for a running session, and
		// every other type listens to trackable updates. Each subscription goes into
		// trackableDisposable, so the next transition ends it.
		when (type) {
			is TrackableDefinition.Type.Plane -> {
				arController.planeTaps
					.subscribeBy(
						onNext = {
							handlePlaneTap(it, trackableDefinition)
						},
						onError = {
							Log.e(TAG, "Error receiving element tap", it)
						}
					)
					.addTo(trackableDisposable)
			}
			is TrackableDefinition.Type.FeaturePoint -> {
				arController.featurePointTaps
					.subscribeBy(
						onNext = {
							handleFeaturePointTap(it)
						},
						onError = {
							Log.e(TAG, "Error receiving feature point tap", it)
						}
					)
					.addTo(trackableDisposable)
			}
			is TrackableDefinition.Type.Static -> {
				// firstOrError takes the first RUNNING status only. If the stream completes
				// without one, onError is logged instead.
				arController.arSessionStatus
					.filter { it.status == ArSessionStatus.RUNNING }
					.firstOrError()
					.subscribeBy(
						onSuccess = {
							sendStaticAnchorRequest(trackableDefinition)
						},
						onError = {
							Log.e(TAG, "Error receiving AR session status for static anchor", it)
						}
					)
					.addTo(trackableDisposable)
			}
			else -> {
				arController.trackableUpdates
					.subscribeBy(
						onNext = {
							handleTrackableUpdates(it)
						},
						onError = {
							Log.e(TAG, "Error receiving trackable updates", it)
						}
					)
					.addTo(trackableDisposable)
			}
		}
		// Sent for every trackable type, after the type's subscription is in place.
		sendArScanningRequest(trackableDefinition)
	}

	/**
	 * Add an ArScanningRequest wall item for the given anchor trackable.
	 */
	private fun sendArScanningRequest(trackableDefinition: TrackableDefinition) {
		// The item id comes from the tutorial id, which lets the scanning status filter in init
		// and handleUpdatedAnchorStatus match it. This subscription goes into compositeDisposable,
		// so the clear in moveToState does not cancel it.
		roomController.currentUserAndDevice
			.flatMap { (user, device) ->
				Single.just(
					createArScanningRequestWallItem(
						currentState.tutorialId, user.sid, device.sid, trackableDefinition
					)
				)
			}
			.subscribeBy(
				onSuccess = {
					wall.addOrUpdate(it)
					Log.d(TAG, "Successfully added ArScanningRequest to the wall with id: ${it.id}")
				},
				onError = {
					Log.e(TAG, "Error sending ArScanningRequest", it)
					/* TODO: How to handle errors? */
				}
			)
			.addTo(compositeDisposable)
	}

	private fun addAnchorElementGroupToWall(tutorial: Tutorial) {
		// Anchor elements are added with step = null, forming the tutorial-scope group that
		// removeAnchorElementGroupFromWall later removes.
		TutorialExtensions.addOrUpdateTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			step = null,
			anchorId = TutorialExtensions.getAnchorId(tutorial),
			tutorialElements = tutorial.anchor?.anchorElements ?: emptyList()
		)
	}

	private fun updateStepElementGroupsOnWall(tutorial: Tutorial, step: Step) {
		// first holds the elements whose catalog item is onCamera, and second holds the rest. For
		// example, elements e1 (onCamera) and e2 (not) put e1 in the camera group and e2 in the
		// tutorial anchor group.
		val tutorialElementGroups = step.elements.partition {
			val element = TutorialExtensions.getTutorialElement(tutorial, it)
			val catalogItem = TutorialExtensions.getCatalogItem(tutorial, element)
			catalogItem.onCamera
		}

		// Both groups are written even when a list is empty, so a previous step's elements in that
		// group are replaced.
		TutorialExtensions.addOrUpdateTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			step = step,
			anchorId = ArController.ON_CAMERA_ANCHOR_ID,
			tutorialElements = tutorialElementGroups.first
		)
		TutorialExtensions.addOrUpdateTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			step = step,
			anchorId = TutorialExtensions.getAnchorId(tutorial),
			tutorialElements = tutorialElementGroups.second
		)
	}

	private fun removeStepElementGroupsFromWall(tutorial: Tutorial) {
		// Removes both step-scope groups, the one on the tutorial anchor and the one on the
		// camera, mirroring updateStepElementGroupsOnWall.
		TutorialExtensions.removeTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			scope = ElementGroupScope.STEP,
			anchorId = TutorialExtensions.getAnchorId(tutorial)
		)
		TutorialExtensions.removeTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			scope = ElementGroupScope.STEP,
			anchorId = ArController.ON_CAMERA_ANCHOR_ID
		)
	}

	private fun removeAnchorElementGroupFromWall(tutorial: Tutorial) {
		// Removes only the tutorial-scope group added by addAnchorElementGroupToWall.
		TutorialExtensions.removeTutorialElementGroup(
			wall = wall,
			tutorial = tutorial,
			scope = ElementGroupScope.TUTORIAL,
			anchorId = TutorialExtensions.getAnchorId(tutorial)
		)
	}

	/**
	 * Handles when an [TrackableScanningStatus.ERROR] item is received.
	 */
	private fun handleScanningStatusError(
		arScanningStatus: TypedWallItem<WallItem.ArScanningStatus>
	) {
		// The exception carries the id of the scanning request the status answered.
		roomController.onException(
			ArScanningStatusException(arScanningStatus.data.inResponseToWallItemId)
		)
	}

	private fun handleUpdatedAnchorStatus(
		arAnchorStatusItem: TypedWallItem<WallItem.ArAnchorStatus>
	) {
		val currentTutorial = getTutorial(currentState.tutorialId)
		val arAnchorStatus = arAnchorStatusItem.data
		// Statuses for any anchor other than the current tutorial's are ignored.
		if (AnchorId(arAnchorStatus.anchorId) != TutorialExtensions.getAnchorId(currentTutorial)) {
			return
		}

		val trackingStatus = arAnchorStatus.trackingStatus
		// If the anchor is tracked start performing initial actions
		if (trackingStatus == AnchorTrackingStatus.NORMAL) {
			// The scanning request is no longer needed once the anchor tracks.
			wall.remove(createArScanningRequestWallItemId(currentState.tutorialId))
			val peek = backStack.peekLast()
			// If the latest saved step belongs to this tutorial, the flow resumes there. The
			// anchor state being left is not pushed, because only Step states are.
			if (peek?.tutorialId == currentState.tutorialId) {
				moveToState(backStack.removeLast())
			} else {
				// Otherwise the flow goes to the tutorial's start destination.
				moveToDestination(currentTutorial.start)
			}
		} else if (trackingStatus == AnchorTrackingStatus.STOPPED) {
			// TODO: Maybe we should automatically try to re-anchor?
			removeArAnchorRequest(currentTutorial)
			// A stopped anchor loses its request and the tutorial re-enters its initial state,
			// which clears trackable subscriptions and runs that state's setup again.
			moveToState(initialTutorialState(tutorials, currentTutorial))
		} else if (trackingStatus == AnchorTrackingStatus.PAUSED) {
			// TODO: Show some kind of message to the user that we are waiting for the anchor again
			moveToState(initialTutorialState(tutorials, currentTutorial))
		} else if (trackingStatus == AnchorTrackingStatus.ERROR) {
			/* TODO: how to handle error/get back to a consistent state? */
			removeArAnchorRequest(currentTutorial)
			// On ERROR the request is removed and the exception is reported, but the state does
			// not change.
			roomController.onException(AnchorTrackingStatusException(arAnchorStatus.anchorId))
		}
	}

	/**
	 * Handle a tapped element by checking for a matching
	 * [pro.lanvario.model.proto.Transition.ElementTap]. If one is found, update the
	 * current [TutorialState].
	 */
	private fun handleElementTap(elementId: String) {
		// The first elementTap transition for this element wins. With no step or no match, nothing
		// moves.
		val move = currentState.step?.transitions
			?.mapNotNull { it.elementTap }
			?.filter { it.elementId == elementId }
			?.map { it.destination }
			?.firstOrNull()
		move?.let {
			moveToDestination(move)
		}
	}

	private fun handlePlaneTap(tapEvent: TapEvent, trackableDefinition: TrackableDefinition) {
		val trackable = tapEvent.trackable
		// The `== true` check makes a definition without a plane count as no match, so no request
		// is sent.
		if (trackableDefinition.plane?.matchesAlignment(trackable.plane?.alignment) == true) {
			sendArAnchorRequest(trackable.id, tapEvent.pose, TrackableType.PLANE)
		}
	}

	/**
	 * Feature point taps are subscribed to but produce no wall item.
	 */
	private fun handleFeaturePointTap(tapEvent: TapEvent) {
		// Feature point taps do not create an anchor request.
	}

	private fun handleTrackableUpdates(trackable: Trackable) {
		val tutorial = getTutorial(currentState.tutorialId)
		// The filter comes from the current tutorial's anchor definition. An update missing a type
		// or pose, or a tutorial without one, is skipped.
		tutorial.anchor?.trackable?.type?.let { typeFilter ->
			trackable.type?.let { type ->
				trackable.pose?.let { pose ->
					if (typeFilter.isSimilarType(type)) {
						sendArAnchorRequest(trackable.id, pose, type.toTrackableType())
					}
				}
			}
		}
	}

	private fun sendStaticAnchorRequest(trackableDefinition: TrackableDefinition) {
		// Without a static transform, no request is sent.
		trackableDefinition.static?.transform?.toPlatformPose()?.let {
			sendArAnchorRequest(null, it, TrackableType.STATIC)
		}
	}

	private fun sendArAnchorRequest(
		trackableId: ByteArr?,
		pose: Pose,
		trackableType: TrackableType
	) {
		val currentTutorial = getTutorial(currentState.tutorialId)
		// A tutorial without an anchor id sends nothing. On success, trackableDisposable is
		// cleared so the tap or update stream that triggered the request stops producing more.
		currentTutorial.anchor?.anchorId?.let { anchorId ->
			roomController.currentUserAndDevice
				.flatMap { (user, device) ->
					Single.just(
						createArAnchorRequestWallItem(
							anchorId, user.sid, device.sid, trackableId, pose, trackableType
						)
					)
				}
				.subscribeBy(
					onSuccess = {
						trackableDisposable.clear()
						wall.addOrUpdate(it)
						Log.d(TAG, "Successfully added ArAnchorRequest to the wall with id: ${it.id}")
					},
					onError = {
						Log.e(TAG, "Error sending ArAnchorRequest", it)
						/* TODO: How to handle errors? */
					}
				)
				.addTo(compositeDisposable)
		}
	}

	private fun removeArAnchorRequest(currentTutorial: Tutorial) {
		val trackedAnchorId = TutorialExtensions.getAnchorId(currentTutorial)
		// The same anchor id is looked up again to build the request item id, and a null or empty
		// id skips the removal.
		if (!trackedAnchorId.isNullOrEmpty()) {
			wall.remove(
				createArAnchorRequestWallItemId(TutorialExtensions.getAnchorId(currentTutorial))
			)
		}
	}

	init {
		// Added once here. moveToState only clears it, so it stays inside the composite for
		// dispose().
		compositeDisposable.add(trackableDisposable)

		// blockingGet blocks the constructor until the current wall items are collected into a map
		// keyed by tutorial id. For duplicate ids, the later item overwrites the earlier.
		tutorials = TutorialExtensions.filterTutorials(wall.currentItems)
			.map { it.data }
			.toMap { it.id }
			.blockingGet()
		// States are read back from the wall, not from currentState, so the stream reflects what
		// moveToState wrote there.
		tutorialStates = TutorialExtensions.filterTutorialState(wall.currentAndFutureItems)
			.map { it.data }

		// Only Added events are used. A tutorial added later joins the map, or replaces one with
		// the same id.
		wall.currentAndFutureEvents
			.filter { it is WallItemEvent.Added }
			.cast(WallItemEvent.Added::class.java)
			.map { it.item }
			.let { TutorialExtensions.filterTutorials(it) }
			.subscribeBy(
				onNext = {
					tutorials[it.data.id] = it.data
				},
				onError = {
					Log.e(TAG, "Error receiving tutorials from the wall", it)
				}
			)
			.addTo(compositeDisposable)

		filterArScanningStatus(wall.currentAndFutureItems)
			// Only look for errors for the current tutorial
			.filter {
				// The expected request id is rebuilt on each emission, so the filter follows the
				// tutorial that is current at that moment.
				val tutorialRequestId = createArScanningRequestWallItemId(currentState.tutorialId)
				(tutorialRequestId == it.data.inResponseToWallItemId) && (it.data.status is TrackableScanningStatus.ERROR)
			}
			.subscribeBy(
				onNext = {
					handleScanningStatusError(it)
				},
				onError = {
					Log.e(TAG, "Error receiving ArScanningStatuses", it)
				}
			).addTo(compositeDisposable)

		// Every anchor status is passed on, and handleUpdatedAnchorStatus filters by anchor id.
		filterArAnchorStatus(wall.currentAndFutureItems)
			.subscribeBy(
				onNext = {
					handleUpdatedAnchorStatus(it)
				},
				onError = {
					Log.e(TAG, "Error receiving ArAnchorStatuses", it)
				}
			)
			.addTo(compositeDisposable)

		// Element taps are handled for the controller's whole lifetime, not only in step states.
		arController.elementTaps
			.subscribeBy(
				onNext = { handleElementTap(it.id) },
				onError = { Log.e(TAG, "Error receiving element tap", it) }
			)
			.addTo(compositeDisposable)

		// Runs last, after the map is filled and all subscriptions exist. An unknown starting id
		// throws IllegalArgumentException.
		tutorials[startingTutorialId]?.let {
			moveToState(initialTutorialState(tutorials, it))
		} ?: throw IllegalArgumentException("Started with an unknown tutorial ID: $startingTutorialId")
	}
}
