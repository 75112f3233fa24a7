// Stand-in for the product's protobuf message Transition (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Moves a tutorial on when an element is tapped or when a next control labelled by text is used.
 * Both cases carry an optional Destination.
 */
data class Transition(
    val type: Type<*>? = null
) : Message {
    /**
     * Null unless the oneof holds the ElementTap case.
     */
    val elementTap: ElementTap? get() = (type as? Type.ElementTap)?.value
    val next: Next? get() = (type as? Type.Next)?.value

    data class ElementTap(
        val elementId: String = "",
        val destination: Destination? = null
    ) : Message {
        companion object : Message.Companion<ElementTap>
    }

    data class Next(
        val text: String = "",
        val destination: Destination? = null
    ) : Message {
        companion object : Message.Companion<Next>
    }

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Qualified with Transition because inside Type the simple name would mean the wrapper.
         */
        class ElementTap(elementTap: Transition.ElementTap) : Type<Transition.ElementTap>(elementTap)
        class Next(next: Transition.Next) : Type<Transition.Next>(next)
    }

    companion object : Message.Companion<Transition>
}
