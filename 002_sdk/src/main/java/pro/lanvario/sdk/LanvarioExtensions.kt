/*
 * Lets callers pass a Kotlin lambda to checkSupport instead of an androidx Consumer.
 */
package pro.lanvario.sdk

import androidx.core.util.Consumer

// Function is implemented under pro.lanvario.sdk.Lanvario.checkSupport
public fun Lanvario.checkSupport(
    vararg feature: Lanvario.Feature,
    resultCallback: (Lanvario.FeatureSupportResult) -> Unit
): Unit {
    // The lambda is wrapped in a Consumer, and the spread operator passes the features on as
    // varargs.
    checkSupport(Consumer { resultCallback(it) }, *feature)
}
