package pro.lanvario.sdk.internal.ar.nodes

import androidx.annotation.RawRes

/**
 * Where a model is loaded from: a Lanvario file URI or a raw resource. Equal sources share one
 * entry of the renderables cache.
 */
internal sealed class ModelSource {
    data class Uri(val uri: String) : ModelSource()
    data class Resource(@RawRes val resource: Int) : ModelSource()
}
