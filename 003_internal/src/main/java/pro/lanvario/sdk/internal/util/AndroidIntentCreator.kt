/*
 * Supplies Intent objects through IntentCreator; each call returns a new, empty Intent.
 */
package pro.lanvario.sdk.internal.util

import android.content.Intent

class AndroidIntentCreator : IntentCreator {
    override fun createIntent(): Intent {
        return Intent()
    }
}
