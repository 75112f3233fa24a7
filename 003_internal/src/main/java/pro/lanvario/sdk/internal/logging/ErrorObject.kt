/*
 * Holds an error's kind, message and stack, each optional.
 */
package pro.lanvario.sdk.internal.logging

import androidx.annotation.Keep

@Keep
data class ErrorObject(
    val kind: String? = null,
    val message: String? = null,
    val stack: String? = null
)
