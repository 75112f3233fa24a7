// Stand-in for the product's protobuf message Destination (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Says where a transition leads: to an exit code, a step id or a tutorial id, with the choice made
 * by the oneof.
 */
data class Destination(
    val type: Type<*>? = null
) : Message {
    /**
     * Only the step case has a getter; exits and tutorials need a check on type.
     */
    val step: Step? get() = (type as? Type.Step)?.value

    data class Exit(
        val exitCode: String = ""
    ) : Message {
        companion object : Message.Companion<Exit>
    }

    data class Step(
        val stepId: String = ""
    ) : Message {
        companion object : Message.Companion<Step>
    }

    data class Tutorial(
        val tutorialId: String = ""
    ) : Message {
        companion object : Message.Companion<Tutorial>
    }

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Qualified with Destination because inside Type a bare Exit would mean this wrapper
         * class.
         */
        class Exit(exit: Destination.Exit) : Type<Destination.Exit>(exit)
        class Step(step: Destination.Step) : Type<Destination.Step>(step)
        class Tutorial(tutorial: Destination.Tutorial) : Type<Destination.Tutorial>(tutorial)
    }

    companion object : Message.Companion<Destination>
}
