/*
 * Builds the on-screen state for a single tutorial step from the Step proto passed in the argument
 * Bundle. The title, description and status texts are fetched by string ID through the room-scoped
 * RoomController and exposed as observables. The back and next button states are worked out once,
 * at construction. Back visibility comes from the TutorialController, and the next button comes
 * from the step's first Next transition, whose destination goNext hands back to the controller.
 * The Room Koin scope is looked up here, not created, so it must already exist.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import pro.lanvario.model.proto.Destination
import pro.lanvario.model.proto.Step
import pro.lanvario.model.proto.Transition
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.getProto
import pro.lanvario.sdk.internal.model.RoomStringId
import pro.lanvario.sdk.internal.tutorial.TutorialController

@RequiresApi(Build.VERSION_CODES.N)
internal class TutorialStepViewModel(
    application: Application,
    private val tutorialController: TutorialController,
    args: Bundle?
) : ViewModel(), LanvarioKoinComponent {
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    private val roomController: RoomController = roomScope.get()

    /**
     * A null Bundle or a missing step both throw, so the view model can never exist without a
     * step.
     */
    private val step = args?.getProto(ARG_STEP, Step)
        ?: throw IllegalArgumentException("TutorialStepViewModel started without specifying a tutorial step")

    val titleText = roomController
        .getRoomStringContent(RoomStringId(step.titleId))
        .toObservable()

    val descriptionText = roomController
        .getRoomStringContent(RoomStringId(step.descriptionId))
        .toObservable()

    val statusText = roomController
        .getRoomStringContent(RoomStringId(step.statusTextId))
        .toObservable()

    /**
     * The state is evaluated only once, so it does not follow later changes in whether the
     * controller can move back.
     */
    val backButtonState: Observable<ButtonState> = if (tutorialController.canMoveBack()) {
        Observable.just(
            ButtonState.Visible(application.getString(R.string.tutorial_step_back_button_text))
        )
    } else {
        Observable.just(ButtonState.Invisible)
    }

    /**
     * Only the first Next transition counts. If a step lists Next A and then Next B, only A drives
     * the button and goNext. The value is null when the step has none.
     */
    private val nextTransition = step.transitions
        .map { it.type }
        .filterIsInstance<Transition.Type.Next>()
        .firstOrNull()
        ?.value

    val nextButtonState: Observable<ButtonState> = if (nextTransition != null) {
        // no chevron when the next destination exits the tutorial
        val drawable = when {
            // A transition with a null destination is not treated as Exit, so it still gets the
            // chevron.
            nextTransition.destination?.type is Destination.Type.Exit -> null
            else -> R.drawable.chevron_end
        }

        Observable.just<ButtonState>(
            ButtonState.Visible(nextTransition.text, drawable)
        )
    } else {
        Observable.just(ButtonState.Invisible)
    }

    /**
     * This should only be called while nextButtonState is Visible. Otherwise it throws, because no
     * Next transition exists.
     */
    fun goNext() {
        nextTransition
            ?: throw IllegalStateException("Next button selected on a step with no 'next' transition")
        tutorialController.moveToDestination(nextTransition.destination)
    }

    /**
     * For Visible, a null drawableOverride is how nextButtonState drops the chevron for exit
     * destinations.
     */
    sealed class ButtonState {
        object Invisible : ButtonState()
        data class Visible(
            val text: String,
            @DrawableRes val drawableOverride: Int? = null
        ) : ButtonState()
    }

    companion object {
        private val TAG = TutorialStepViewModel::class.java.simpleName

        const val ARG_STEP = "pro.lanvario.sdk.ARG_STEP"
    }
}
