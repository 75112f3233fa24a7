/*
 * Adapts a plain Boolean callback to the SDK's VerifyTermsResult callback; being a (Boolean) ->
 * Unit itself, it turns true into UserTermsAccepted and false into UserTermsNotAccepted.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.sdk.Lanvario

internal class VerifyTermsResultCallback(
        private val resultCallback: (Lanvario.VerifyTermsResult) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(isUserTermsAccepted: Boolean) {
        resultCallback(
                when {
                    isUserTermsAccepted -> Lanvario.VerifyTermsResult.UserTermsAccepted
                    else -> Lanvario.VerifyTermsResult.UserTermsNotAccepted
                }
        )
    }
}
