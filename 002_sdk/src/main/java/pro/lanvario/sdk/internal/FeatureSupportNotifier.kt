/*
 * Converts a support flag into a FeatureSupportResult and passes it to the consumer: true gives
 * IsSupported and false gives NotSupported.
 */
package pro.lanvario.sdk.internal

import androidx.core.util.Consumer
import pro.lanvario.sdk.Lanvario

internal class FeatureSupportNotifier(private val consumer: Consumer<Lanvario.FeatureSupportResult>) : (Boolean) -> Unit {
    override fun invoke(support: Boolean) {
        consumer.accept(if (support) Lanvario.FeatureSupportResult.IsSupported else
            Lanvario.FeatureSupportResult.NotSupported)
    }

}
