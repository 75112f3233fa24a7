/*
 * Plays a looping video on a flat model in the AR scene. The renderable is a chroma-key model
 * loaded from a raw resource whose material samples an ExternalTexture; after it loads, the
 * video's pixel width and height are read on an IO thread. Activation subscribes to that
 * renderable and, on success, starts a MediaPlayer that draws into the texture's surface;
 * deactivation releases the player. adjustScaleForAspectRatio is chained behind the same cached
 * renderable with delaySubscription, so it uses the dimensions stored by the load.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.Color
import pro.lanvario.ar.sceneform.rendering.ExternalTexture
import pro.lanvario.ar.sceneform.rendering.ModelRenderable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import pro.lanvario.model.proto.Movie2d
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.delaySubscription
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.util.setLanvarioFileSource

/**
 * A component that maintains a 2d movie.
 */
@RequiresApi(Build.VERSION_CODES.N)
class Movie2dNode(
        private val movie2dItem: Movie2d.Item
) : BaseNode<ModelRenderable>() {

    /**
     * The same path feeds both the metadata retriever and the MediaPlayer through
     * setLanvarioFileSource.
     */
    val file: String = movie2dItem.file

    /**
     * Both stay 0 until the metadata step of loadRenderable has run.
     */
    private var videoWidth = 0f
    private var videoHeight = 0f

    // Texture that the movie video will render to
    private val movieTexture = ExternalTexture()

    // Handles playback for the video
    private var mediaPlayer: MediaPlayer? = null

    /**
     * cache makes onActivate and adjustScaleForAspectRatio share one load, so the model and the
     * metadata are each read once per node.
     */
    override val renderable: Maybe<ModelRenderable> by lazy {
        loadRenderable()
                .toMaybe()
                .cache()
    }

    private fun loadRenderable(): Single<ModelRenderable> {
        return ModelRenderable.builder()
                .setSource(context.applicationContext, R.raw.chroma_key_video)
                .build()
                .toSingle()
                .doOnSuccess { renderable ->
                    renderable.material.setExternalTexture(MOVIE_TEXTURE_NAME, movieTexture)
                    // The key color is handed to the material even though the flag on the next
                    // line is set to true.
                    renderable.material.setFloat4("keyColor", CHROMA_KEY_COLOR)
                    renderable.material.setBoolean("disableChromaKey", true)
                }
                .observeOn(Schedulers.io())
                .doOnSuccess {
                    val metadataRetriever = MediaMetadataRetriever()
                    try {
                        metadataRetriever.setLanvarioFileSource(context.applicationContext, file)

                        // !! throws if the width is missing and toInt throws on a non-numeric
                        // value; either error fails the cached renderable for good.
                        videoWidth = metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                                .toInt()
                                .toFloat()

                        videoHeight = metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                                .toInt()
                                .toFloat()
                    } finally {
                        // finally releases the retriever even when extraction throws.
                        metadataRetriever.release()
                    }
                }
    }

    override fun onActivate() {
        super.onActivate()

        // The player starts only after the model and the video size have loaded; a load failure is
        // only logged.
        renderable.uiSubscribe(
                this,
                onError = { throwable ->
                    Log.e(TAG, "Error starting up movie player", throwable)
                },
                onSuccess = {
                    startMoviePlayer()
                })
    }

    override fun onDeactivate() {
        super.onDeactivate()

        stopMoviePlayer()
    }

    fun adjustScaleForAspectRatio(currentScale: Vector3): Single<Vector3> {
        return Single.fromCallable {
            Vector3(currentScale).apply {
                x *= movie2dItem.widthInMeters
                // Example: a scale of (1,1,1), widthInMeters 0.5 and a 1920x1080 video give x =
                // 0.5 and y = 0.5 × 1080/1920 = 0.28125; z is unchanged.
                y *= movie2dItem.widthInMeters * (videoHeight / videoWidth)
            }
        }.delaySubscription(renderable)
    }

    private fun startMoviePlayer() {
        // Releases a player left from an earlier activation before a new one is made.
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setLanvarioFileSource(context, file)
            mediaPlayer.setSurface(movieTexture.surface)
            // prepare blocks until the player is ready; on failure the new player is released and
            // the field is cleared, so stopMoviePlayer has nothing to release.
            mediaPlayer.prepare()
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing $file", e)
            mediaPlayer.release()
            this.mediaPlayer = null
            return
        }
        mediaPlayer.isLooping = true
        // Returning false means the error is not handled here, so MediaPlayer goes on to call its
        // completion listener.
        mediaPlayer.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "Error playing $file... $what, $extra")
            false
        }
        mediaPlayer.start()
        // The field is set only after start succeeds.
        this.mediaPlayer = mediaPlayer
    }

    private fun stopMoviePlayer() {
        // The safe call covers deactivation when no player was ever started or setup failed.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        private val TAG = Movie2dNode::class.java.simpleName
        /**
         * Must match the texture parameter name in the chroma_key_video material.
         */
        private const val MOVIE_TEXTURE_NAME = "videoTexture"
        private val CHROMA_KEY_COLOR: Color = Color(0.1843f, 1.0f, 0.098f)
    }
}
