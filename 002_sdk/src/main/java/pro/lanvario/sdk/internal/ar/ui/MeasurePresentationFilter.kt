package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.MeasureNode

internal object MeasurePresentationFilter : Predicate<Any> {

    /**
     * Takes any item and keeps only MeasureNode presentations; all else is dropped.
     */
    override fun test(it: Any): Boolean = it is MeasureNode.Presentation
}
