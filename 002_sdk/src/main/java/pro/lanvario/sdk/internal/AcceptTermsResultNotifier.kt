/*
 * Callback adapter that reports Success for any response, including null, and never reads the
 * response's content.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse
import pro.lanvario.sdk.Lanvario

internal class AcceptTermsResultNotifier(private val resultCallback: (Lanvario.AcceptTermsResult) -> Unit)
    : (SaveUserTermsStatusResponse?) -> Unit {

    override fun invoke(t: SaveUserTermsStatusResponse?) {
        resultCallback(Lanvario.AcceptTermsResult.Success)
    }
}
