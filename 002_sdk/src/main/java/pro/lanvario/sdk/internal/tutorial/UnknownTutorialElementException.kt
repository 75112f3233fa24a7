/*
 * Reports a tutorial element id that the tutorial data references but does not contain.
 */
package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

class UnknownTutorialElementException(tutorialElementId: String) :
  LanvarioException(
      "Unknown element id referenced: $tutorialElementId"
  )
