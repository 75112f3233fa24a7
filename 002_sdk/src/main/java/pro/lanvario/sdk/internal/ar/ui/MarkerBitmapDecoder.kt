/*
 * Decodes a marker image stream into a bitmap as an RxJava mapping step.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.functions.Function
import java.io.InputStream

internal object MarkerBitmapDecoder : Function<InputStream, Bitmap> {
    /**
     * use closes the stream after decoding, and also when decoding throws.
     */
    override fun apply(markerStream: InputStream) =
        markerStream.use {
            BitmapFactory.decodeStream(it)
        }
}
