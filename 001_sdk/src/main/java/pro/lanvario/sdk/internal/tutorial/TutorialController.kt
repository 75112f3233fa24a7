/*
 * Turns tutorial destinations into TutorialState values: a step or exit destination stays in the
 * current tutorial, while a tutorial destination looks up the target by id and enters its initial
 * state. That initial state is an anchor state when the anchor has a trackable type, and otherwise
 * comes from the tutorial's start destination. So determineDestinationState and
 * initialTutorialState can call each other across tutorials.
 */
package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.model.proto.Destination
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.TutorialState

private fun determineDestinationState(
    tutorials: Map<String, Tutorial>,
    currentTutorial: Tutorial,
    destination: Destination?
): TutorialState {
    // A null destination, or any type other than these three, reaches else and throws.
    return when (val type = destination?.type) {
        is Destination.Type.Step ->
            buildStepStateFromDestination(currentTutorial, type.value)
        is Destination.Type.Tutorial ->
            buildTutorialStateFromDestination(tutorials, type.value)
        is Destination.Type.Exit ->
            buildExitStateFromDestination(currentTutorial, type.value)
        else ->
            throw UnsupportedDestinationTypeException(currentTutorial.id)
    }
}

private fun initialTutorialState(tutorials: Map<String, Tutorial>, tutorial: Tutorial): TutorialState {
    // if we have tutorial that starts by anchor, and this anchor also has trackable
    // use it as our initial state
    tutorial.anchor?.takeIf { it.trackable?.type != null }?.let {
        return TutorialState(
            tutorialId = tutorial.id,
            type = TutorialState.Type.Anchor(it)
        )
    }

    return determineDestinationState(tutorials, tutorial, tutorial.start)
}

private fun buildStepStateFromDestination(tutorial: Tutorial, stepDestination: Destination.Step): TutorialState {
    // first throws NoSuchElementException when no step in this tutorial has the requested id.
    val step = tutorial.steps.first { it.id == stepDestination.stepId }

    return TutorialState(tutorialId = tutorial.id, type = TutorialState.Type.Step(step))
}

private fun buildTutorialStateFromDestination(
    tutorials: Map<String, Tutorial>,
    tutorialDestination: Destination.Tutorial
): TutorialState {
    // An id missing from the map throws instead of producing a state.
    val nextState = tutorials[tutorialDestination.tutorialId]
        ?: throw UnknownTutorialException(tutorialDestination.tutorialId)

    // Going through initialTutorialState means a target whose start names yet another tutorial is
    // followed on in turn.
    return initialTutorialState(tutorials, nextState)
}

private fun buildExitStateFromDestination(
    tutorial: Tutorial,
    exitDestination: Destination.Exit
): TutorialState {
    return buildExitState(tutorial.id, exitDestination.exitCode)
}

/**
 * The exit code is carried through unchanged with the tutorial it left.
 */
private fun buildExitState(tutorialId: String, exitCode: String): TutorialState {
    return TutorialState(
        tutorialId = tutorialId,
        type = TutorialState.Type.Exited(
            value = TutorialState.Exited(exitCode = exitCode)
        )
    )
}
