package pro.lanvario.sdk.internal.tutorial

/**
 * Describes the scope that a given element group should operate at
 */
enum class ElementGroupScope {
  /**
   * A group is scoped either to a single step or to the whole tutorial.
   */
  STEP,
  TUTORIAL
}
