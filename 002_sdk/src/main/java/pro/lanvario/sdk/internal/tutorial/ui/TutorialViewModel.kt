/*
 * Owns the tutorial Koin scope for one tutorial session. It creates the scope on construction,
 * resolves a TutorialController for the given tutorial ID from it, and closes the scope in
 * onCleared. The UI observes tutorialStates, and back presses are forwarded to the controller,
 * which returns the Boolean result. saveState records the controller's current tutorial ID. The
 * companion factory prefers that saved ID over the starting argument, so a restored screen resumes
 * at the tutorial last shown.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.TutorialState
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.tutorial.TutorialController

internal class TutorialViewModel(tutorialId: String) : ViewModel(), LanvarioKoinComponent, SavedStateAware {
    private val tutorialScope = getKoin().createScope(Scope.TUTORIAL.name, Scope.TUTORIAL)

    private val tutorialController: TutorialController = tutorialScope.get(TutorialController::class) {
        parametersOf(tutorialId)
    }

    val tutorialStates: Observable<TutorialState> = tutorialController.tutorialStates

    override fun saveState(): Bundle = Bundle().apply {
        putString(SAVED_STATE_CURRENT_TUTORIAL_ID, tutorialController.currentState.tutorialId)
    }

    /**
     * Closing the scope releases the controller and anything else resolved from it once the view
     * model is discarded.
     */
    override fun onCleared() {
        tutorialScope.close()
        super.onCleared()
    }

    fun onBackPressed(): Boolean {
        return tutorialController.goBack()
    }

    companion object : SavedStateAware.Factory<TutorialViewModel> {
        private val TAG = TutorialViewModel::class.java.simpleName

        const val ARG_STARTING_TUTORIAL_ID = "pro.lanvario.sdk.ARG_STARTING_TUTORIAL_ID"

        private const val SAVED_STATE_CURRENT_TUTORIAL_ID = "pro.lanvario.sdk.SAVED_STATE_CURRENT_TUTORIAL_ID"

        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): TutorialViewModel {
            // Saved state wins. For example, if the session started at tutorial "a" and moved on
            // to "b", the saved Bundle holds "b" and restoration builds the view model with "b". A
            // missing key is an argument error on a first start and a state error on restore.
            val tutorialId = if (savedState == null) {
                args?.getString(ARG_STARTING_TUTORIAL_ID)
                    ?: throw IllegalArgumentException("TutorialViewModel started without specifying a starting tutorial ID")
            } else {
                savedState.getString(SAVED_STATE_CURRENT_TUTORIAL_ID)
                    ?: throw IllegalStateException("TutorialViewModel restored without SAVED_STATE_CURRENT_TUTORIAL_ID in the saved state")
            }

            return TutorialViewModel(tutorialId)
        }
    }
}
