/*
 * Loads a Sceneform model for a node from either a URI string or a raw resource id, and reuses
 * models already held in a process-wide LRU cache. The lazy renderable property builds one shared
 * Rx chain per node. That chain looks in the cache first and otherwise loads through the builder.
 * A successful load is stored in the cache.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import android.util.Log
import androidx.annotation.RawRes
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.rendering.ModelRenderable
import io.reactivex.Maybe
import io.reactivex.Single
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.util.setLanvarioFileSource
import androidx.collection.LruCache

@RequiresApi(Build.VERSION_CODES.N)
/**
 * Manages the rendering of models in AR content
 */
open class ModelRenderableNode private constructor(source: ModelSource) : BaseNode<ModelRenderable>() {

    /**
     * Both public constructors wrap their argument in a ModelSource, which is also the key into
     * renderablesCache.
     */
    constructor(uri: String) : this(ModelSource.Uri(uri))
    constructor(@RawRes resource: Int) : this(ModelSource.Resource(resource))

    companion object {
        // Logging
        private val TAG = ModelRenderableNode::class.java.simpleName
    }

    /**
     * Lanvario model source
     */
    internal val source: ModelSource = source

    /**
     * Loaded once and shared between subscribers.
     */
    override val renderable: Maybe<ModelRenderable> by lazy {
        // toMaybe then cache runs the load only on the first subscription; later subscribers
        // replay its model or error without loading again.
        loadRenderable()
                .toMaybe()
                .cache()
    }

    /**
     * Create and load renderable
     */
    private fun loadRenderable(): Single<ModelRenderable> {

        // The cache lookup happens here, when the lazy property is first read, not at
        // subscription; a model cached after that moment is not seen by this chain.
        return getRenderableFromCache(source)
            .doOnSubscribe { Log.d(TAG, "Loading model: $source") }
            .doAfterSuccess { Log.d(TAG, "Model loaded from cache: $source") }
            .switchIfEmpty(Single.defer {
                // Single.defer stops the builder from being created or started unless the cache
                // Maybe completes empty.
                val builder = ModelRenderable.builder()

                when (source) {
                    is ModelSource.Uri -> {
                        builder.setLanvarioFileSource(context, source.uri)
                    }
                    is ModelSource.Resource -> {
                        builder.setSource(context, source.resource)
                    }
                }

                builder.build()
                    .toSingle()
                    .doAfterSuccess {
                        Log.d(TAG, "Successfully loaded model: $source")
                        // Storing only after success means a failed load leaves no entry, so
                        // another node with an equal source loads again.
                        renderablesCache.put(source, it)
                    }

            })

    }

    private fun getRenderableFromCache(source: ModelSource): Maybe<ModelRenderable> {

        val renderable = renderablesCache.get(source)

        return renderable?.let { Maybe.just(it) } ?: Maybe.empty()

    }
}

/**
 * Top-level, so all nodes share it; LruCache counts entries here, so a 17th put evicts the least
 * recently used model.
 */
internal val renderablesCache = LruCache<ModelSource, ModelRenderable>(16)
