package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.PickListNode

internal object PickListPresentationFilter : Predicate<Any> {

    /**
     * Takes any item and keeps only PickListNode presentations; all else is dropped.
     */
    override fun test(it: Any): Boolean = it is PickListNode.Presentation
}
