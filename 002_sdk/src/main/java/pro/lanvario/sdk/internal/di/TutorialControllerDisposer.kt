/*
 * Calls dispose on the given tutorial controller; a null controller does nothing.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.tutorial.TutorialController

internal val TutorialControllerDisposer: (TutorialController?) -> Unit = { it?.dispose() }
