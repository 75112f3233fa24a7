/*
 * Adds one marker image to an ARCore image database as an RxJava mapping step from a decoded
 * bitmap to that database. When no database is given, a new one is created for the session. The
 * database that comes back is the one the image was added to.
 */
package pro.lanvario.sdk.internal.ar.ui

import android.graphics.Bitmap
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Session
import io.reactivex.functions.Function
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition.Marker2d

internal class AugmentedImageDatabaseBuilder(
    private val database: AugmentedImageDatabase?,
    private val session: Session,
    private val marker: Marker2d
) : Function<Bitmap, AugmentedImageDatabase> {

    override fun apply(bitmap: Bitmap): AugmentedImageDatabase {

        return (database ?: AugmentedImageDatabase(session)).apply {
            // A positive expected width adds the image with a known physical size. A missing or
            // non-positive width (for example 0f) falls through to addImage without a size.
            marker.expectedSizeMeters?.width
                ?.takeIf { it > 0f }
                ?.let { width ->
                    addImage(marker.file, bitmap, width)
                }
                ?: addImage(marker.file, bitmap)
        }
    }
}
