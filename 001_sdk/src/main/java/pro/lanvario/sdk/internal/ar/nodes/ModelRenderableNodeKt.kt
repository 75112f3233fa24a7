package pro.lanvario.sdk.internal.ar.nodes

import androidx.collection.LruCache
import pro.lanvario.ar.sceneform.rendering.ModelRenderable

/**
 * Shared by all model nodes; keeps at most 16 renderables, dropping the least recently used.
 */
internal val renderablesCache = LruCache<ModelSource, ModelRenderable>(16)
