package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

/**
 * Thrown when a [pro.lanvario.model.proto.TutorialElement] in our [pro.lanvario.model.proto.Tutorial]
 * data references a [pro.lanvario.model.proto.TutorialElementPresentation] that cannot be found in
 * our data
 */
class UnknownPresentationException(tutorialElementPresentationId: String) :
  LanvarioException(
      "Unknown presentation id referenced: $tutorialElementPresentationId"
  )
