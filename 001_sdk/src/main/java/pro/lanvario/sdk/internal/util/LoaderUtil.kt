package pro.lanvario.sdk.internal.util

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.utilities.LoadHelper

import io.reactivex.Single

import java.io.File
import java.io.InputStream
import java.net.MalformedURLException

private const val TAG = "LoaderUtil"
private const val BUNDLED = "bundled"
private const val APP_STORAGE = "app-storage"

const val ANDROID_ASSET_PATH_SEGMENT = "android_asset"
const val ANDROID_ASSET_PATH = "/$ANDROID_ASSET_PATH_SEGMENT/"

/**
 * Opens an [InputStream] for the resource identified by [file].
 * Only "file:" URLs are supported, and their path has to start with "/":
 *  - "file://bundled/path/to/my/resource.example" for a static asset included in our package
 *  - "file://app-storage/path/to/my/resource.example" for a resource
 *    resolved relative to the app's external files directory
 *  - any other "file:" URL is used unchanged.
 */
fun lanvarioFileInputStream(context: Context, file: String): Single<InputStream> {
    val assetUri: Uri = lanvarioFileUri(context, file)
    return Single.fromCallable(LoadHelper.fromUri(context, assetUri))
}

/**
 * Resolves the app's "file:" URL forms to a URI that can be opened. "bundled" is mapped to a path
 * under the android_asset segment. "app-storage" is mapped to an absolute path under the external
 * files directory. Any other host returns the input re-parsed, so the result then equals the
 * input.
 */
fun lanvarioFileUri(context: Context, file: String): Uri {
    // normalizeScheme lowercases the scheme, so "FILE:" passes the check below.
    val uri = Uri.parse(file).normalizeScheme()
    if (uri.scheme != "file") {
        TODO("Only 'file' URLs are currently supported (tried to use: $uri)")
    }
    val path = uri.path?.takeIf { it.startsWith('/') }
        ?: throw MalformedURLException("URL does not have a path, or it doesn't start with '/': $uri")
    val assetUri = when (uri.host) {
        BUNDLED -> {
            Uri.Builder()
                .scheme("file")
                .path("$ANDROID_ASSET_PATH_SEGMENT$path")
                .build()
        }
        APP_STORAGE -> {
            Uri.Builder()
                .scheme("file")
                .path(appStoragePath(context, uri))
                .build()
        }
        else -> Uri.parse(file)
    }

    // This comparison only chooses the log message; it never changes the result.
    if (file == assetUri.toString()) {
        Log.d(TAG, "File unchanged: $file")
    } else {
        Log.d(TAG, "Converted file: $file to uri: $assetUri")
    }

    return assetUri
}

/**
 * The leading "/" is stripped because File.resolve with an absolute path returns that path instead
 * of one under dir. For example, "/a/b.mp3" becomes "<external files dir>/a/b.mp3".
 */
private fun appStoragePath(context: Context, uri: Uri): String {
    val dir: File = context.getExternalFilesDir(null)
        ?: throw IllegalStateException("External storage needs to be available for loading $uri")
    val file = dir.resolve((uri.path ?: throw IllegalArgumentException("URI has no path: $uri"))
        .let { path ->
            if (path.startsWith("/")) { path.substring(1) } else { path }
        })
    return file.absolutePath
}

/**
 * Sets the media asset (audio, video) identified by [file]
 * as the data source for this [MediaPlayer].
 * Unlike [lanvarioFileInputStream], this takes care of streaming the data to the player
 * (which requires special handling for static assets compressed into our .aar file)
 * and then you don't have to worry about opening/closing the stream; that will be handled
 * by [MediaPlayer.setDataSource].
 */
fun MediaPlayer.setLanvarioFileSource(context: Context, file: String) {
    val uri: Uri = lanvarioFileUri(context, file)
    val descriptor = assetDescriptorOrNull(context, uri)
    if (descriptor != null) {
        // Offset and length select the asset's region inside the packaged file, so the whole file
        // descriptor must not be read from the start.
        try {
            setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.declaredLength)
        } finally {
            // The descriptor is closed right after being handed to setDataSource.
            descriptor.close()
        }
    } else {
        // Anything that isn't an asset is resolved from the URI by the player itself.
        setDataSource(context, uri)
    }
}

/**
 * See [MediaPlayer.setLanvarioFileSource].
 */
fun MediaMetadataRetriever.setLanvarioFileSource(context: Context, file: String) {
    val uri: Uri = lanvarioFileUri(context, file)
    val descriptor = assetDescriptorOrNull(context, uri)
    if (descriptor != null) {
        try {
            setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.declaredLength)
        } finally {
            descriptor.close()
        }
    } else {
        setDataSource(context, uri)
    }
}

/**
 * Returns an [AssetFileDescriptor] if the [uri] path refers to a static asset
 * under [ANDROID_ASSET_PATH], or null otherwise.
 */
private fun assetDescriptorOrNull(context: Context, uri: Uri): AssetFileDescriptor? {
    // Only paths starting with "/android_asset/" count as assets. The prefix is removed because
    // openFd takes a path relative to the assets root, e.g. "/android_asset/s/x.mp3" becomes
    // "s/x.mp3".
    val path = uri.path?.takeIf { it.startsWith(ANDROID_ASSET_PATH) } ?: return null
    return context.assets.openFd(path.substring(ANDROID_ASSET_PATH.length))
}

/**
 * Sets the model file identified by [file] for this model builder.
 *
 * @param file the URI of the model file. See [lanvarioFileInputStream] for what forms of "file" are allowed.
 * @see ModelRenderable.Builder.setSource
 */
fun ModelRenderable.Builder.setLanvarioFileSource(context: Context, file: String): ModelRenderable.Builder {
    return setSource(context, lanvarioFileUri(context, file))
}
