/*
 * Pairs a MotionEvent with a Scene so both travel as one value.
 */
package pro.lanvario.sdk.internal.model

import android.view.MotionEvent
import pro.lanvario.ar.sceneform.Scene

data class MotionEventWithScene(
  val motionEvent: MotionEvent,
  val scene: Scene
)
