/*
 * Declares a factory for Intent objects, implemented by AndroidIntentCreator with empty intents.
 */
package pro.lanvario.sdk.internal.util

import android.content.Intent

interface IntentCreator {
    fun createIntent(): Intent
}
