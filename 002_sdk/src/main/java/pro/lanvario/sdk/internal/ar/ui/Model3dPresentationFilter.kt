/*
 * Matches only 3D model node presentations, for use as an RxJava filter predicate over mixed
 * values.
 */
package pro.lanvario.sdk.internal.ar.ui

import io.reactivex.functions.Predicate
import pro.lanvario.sdk.internal.ar.nodes.Model3dNode

internal object Model3dPresentationFilter : Predicate<Any> {

    override fun test(value: Any): Boolean = value is Model3dNode.Presentation
}
