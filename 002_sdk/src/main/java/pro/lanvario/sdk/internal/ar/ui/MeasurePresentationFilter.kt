/*
 * Matches only measure node presentations, for use as an RxJava filter predicate over mixed
 * values.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.MeasureNode

internal object MeasurePresentationFilter : Predicate<Any> {

    override fun test(value: Any): Boolean = value is MeasureNode.Presentation
}
