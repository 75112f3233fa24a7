/*
 * Matches only arrow node presentations, so an RxJava filter over mixed values passes those and
 * drops the rest.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.ArrowNode

internal object ArrowPresentationFilter : Predicate<Any> {

    override fun test(value: Any): Boolean = value is ArrowNode.Presentation
}
