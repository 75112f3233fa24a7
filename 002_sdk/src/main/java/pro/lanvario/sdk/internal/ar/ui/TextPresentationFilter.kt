/*
 * Matches only text node presentations, for use as an RxJava filter predicate.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.TextNode

internal object TextPresentationFilter : Predicate<Any> {

    override fun test(value: Any): Boolean = value is TextNode.Presentation
}
