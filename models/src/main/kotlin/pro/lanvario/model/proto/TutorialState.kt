// Stand-in for the product's protobuf message TutorialState (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Reports a tutorial's current position by tutorial id: at its anchor, on a step, or exited with a
 * code.
 */
data class TutorialState(
    val tutorialId: String = "",
    val type: Type<*>? = null
) : Message {
    /**
     * Only the step case has a getter; anchor and exited need a type check.
     */
    val step: Step? get() = (type as? Type.Step)?.value

    data class Exited(
        val exitCode: String = ""
    ) : Message {
        companion object : Message.Companion<Exited>
    }

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        class Anchor(anchor: TutorialAnchor) : Type<TutorialAnchor>(anchor)
        class Exited(exited: TutorialState.Exited) : Type<TutorialState.Exited>(exited)
        /**
         * Fully qualified because a bare Step here would mean this wrapper.
         */
        class Step(step: pro.lanvario.model.proto.Step) : Type<pro.lanvario.model.proto.Step>(step)
    }

    companion object : Message.Companion<TutorialState>
}
