package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

/**
 * Thrown when a tutorial uses a [pro.lanvario.model.proto.TutorialDestination] type that is not
 * supported.
 */
class UnsupportedDestinationTypeException(tutorialId: String) :
    LanvarioException("Unsupported destination type in tutorial: $tutorialId")
