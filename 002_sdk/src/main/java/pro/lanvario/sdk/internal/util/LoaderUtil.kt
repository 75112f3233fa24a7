package pro.lanvario.sdk.internal.util

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import io.reactivex.Single

import java.io.InputStream
import java.net.MalformedURLException

import pro.lanvario.ar.sceneform.rendering.ModelRenderable
import pro.lanvario.ar.sceneform.utilities.LoadHelper

private const val TAG = "LoaderUtil"

private const val BUNDLED = "bundled"
private const val APP_STORAGE = "app-storage"
const val ANDROID_ASSET_PATH_SEGMENT = "android_asset"
const val ANDROID_ASSET_PATH = "/$ANDROID_ASSET_PATH_SEGMENT/"

/**
 * Creates input stream for the file URL string. See [lanvarioFileUri].
 */
fun lanvarioFileInputStream(context: Context, file: String): Single<InputStream> {
    // The URL is converted eagerly, so a bad URL throws here at call time; only opening the stream
    // is deferred to subscription.
    return Single.fromCallable(LoadHelper.fromUri(context, lanvarioFileUri(context, file)))
}

/**
 * Takes a Lanvario file URL string and converts it into [Uri] that can be used anywhere in
 * Sceneform and LanvarioSdk framework. AR Objects must be bundled with the app, and must be specified
 * in the file URL as a URL containing host 'bundled' with path pointing towards the file in
 * 'assets' folder. Textures must be located in a location local to the device, and similarly to
 * bundled AR Objects, path in the file URL is the path in the external files directory. As there remains the
 * possibility of having AR Objects downloaded to the `app-storage` instead of bundling them with
 * the app, app-storage can also be used to store AR Objects. However, it is **highly discouraged**.
 */
fun lanvarioFileUri(context: Context, file: String): Uri {
    val uri = Uri.parse(file).normalizeScheme()

    if (uri.scheme != "file") {
        // Any other scheme throws NotImplementedError rather than a MalformedURLException.
        TODO("Only 'file' URLs are currently supported (tried to use: $uri)")
    }

    val assetUri: Uri = uri.path
        ?.takeIf { it.startsWith('/') }
        ?.let {
            when (uri.host) {
                BUNDLED -> {
                    Uri.Builder().scheme("file").path(
                        "$ANDROID_ASSET_PATH_SEGMENT$it"
                    ).build()
                }
                APP_STORAGE -> {
                    Uri.Builder()
                        .scheme("file")
                        .path(appStoragePath(context, uri))
                        .build()
                }
                else -> {
                    // Other hosts return the caller's string reparsed, without the scheme
                    // normalization.
                    Uri.parse(file)
                }
            }
        } ?: throw MalformedURLException(
        "URL does not have a path, or it doesn't start with '/': $uri"
    )
    Log.d(TAG, if (file == assetUri.toString()) "File unchanged: $file" else "Converted file: $file to uri: $assetUri")

    return assetUri
}

private fun appStoragePath(context: Context, uri: Uri): String {
    return (context.getExternalFilesDir(null)
        ?: throw IllegalStateException("External storage needs to be available for loading $uri"))
        .resolve(
            uri
                .path
                ?.removePrefix("/")
                ?: throw IllegalArgumentException("URI has no path: $uri")
        )
        .absolutePath
}

fun MediaPlayer.setLanvarioFileSource(context: Context, file: String) {
    val fileUri = lanvarioFileUri(context, file)
    // Bundled assets must be read through a descriptor with offset and length; any other URI goes
    // to setDataSource(context, uri). The descriptor is closed once setDataSource has returned or thrown.
    assetDescriptorOrNull(context, fileUri)?.let {
        it.use { d -> setDataSource(d.fileDescriptor, d.startOffset, d.declaredLength) }
    } ?: setDataSource(context, fileUri)
}

fun MediaMetadataRetriever.setLanvarioFileSource(context: Context, file: String) {
    val fileUri = lanvarioFileUri(context, file)
    assetDescriptorOrNull(context, fileUri)?.let {
        it.use { d -> setDataSource(d.fileDescriptor, d.startOffset, d.declaredLength) }
    } ?: setDataSource(context, fileUri)
}

/**
 * Null for paths outside "/android_asset/". For asset paths, openFd throws if the asset cannot be
 * opened as a descriptor.
 */
private fun assetDescriptorOrNull(context: Context, fileUri: Uri): AssetFileDescriptor? {
    return fileUri.path?.takeIf { it.startsWith(ANDROID_ASSET_PATH) }
        ?.let { path ->
            val assetPath = path.substring(ANDROID_ASSET_PATH.length)
            context.assets.openFd(assetPath)
        }
}

fun ModelRenderable.Builder.setLanvarioFileSource(context: Context, file: String): ModelRenderable.Builder {
    // Returns the builder so calls can be chained.
    apply { setSource(context, lanvarioFileUri(context, file)) }
    return this
}
