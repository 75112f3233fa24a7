package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

/**
 * Thrown when a referenced tutorial cannot be found in our [pro.lanvario.model.proto.Tutorial] data.
 */
class UnknownTutorialException(tutorialId: String) :
  LanvarioException(
    "Unknown tutorial referenced: $tutorialId"
  )
