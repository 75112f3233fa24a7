/*
 * Shows a 2D image from a model item as a view-based renderable. The image file is decoded into a
 * bitmap off the main thread while a view renderable is built from a layout, and both are zipped
 * on the main thread to set the bitmap, alignment and width.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.ImageView
import androidx.annotation.RequiresApi
import com.google.ar.sceneform.rendering.FixedWidthViewSizer
import com.google.ar.sceneform.rendering.ViewRenderable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import pro.lanvario.model.proto.Image2d
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.util.lanvarioFileInputStream

@RequiresApi(Build.VERSION_CODES.N)
class Image2dNode(private val image2dItem: Image2d.Item) : BaseNode<ViewRenderable>() {
    companion object {
        private val TAG: String = Image2dNode::class.java.simpleName
    }

    private val file = image2dItem.file

    /**
     * Deferred until first read in onActivate, because loadRenderable reads context, which is set
     * there. cache lets a reactivated node reuse the loaded renderable instead of reloading it.
     */
    override val renderable: Maybe<ViewRenderable> by lazy {
        loadRenderable().toMaybe().cache()
    }

    private fun loadRenderable(): Single<ViewRenderable> {
        Log.d(TAG, "Loading 2d image: $file")

        // The file is opened on the io scheduler and decoded on computation, and use closes the
        // stream even when decoding throws.
        val bitmapSingle = lanvarioFileInputStream(context, file).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { stream -> stream.use { BitmapFactory.decodeStream(it) } }
            .observeOn(AndroidSchedulers.mainThread())

        return ViewRenderable.builder()
            .setView(context, R.layout.tutorial_step_element_image_view)
            .build().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .zipWith(bitmapSingle, BiFunction { viewRenderable, bitmap ->
                viewRenderable.view.findViewById<ImageView>(R.id.tutorial_step_element_image).setImageBitmap(bitmap)

                // onCamera is read when the zip runs, so it must be set before the node first
                // activates.
                if (onCamera) {
                    viewRenderable.horizontalAlignment = ViewRenderable.HorizontalAlignment.CENTER
                    viewRenderable.verticalAlignment = ViewRenderable.VerticalAlignment.CENTER
                }

                // A width of zero or less keeps the default sizer. For example, 0.5 fixes the view
                // at half a meter wide.
                if (image2dItem.widthInMeters > 0) {
                    viewRenderable.sizer = FixedWidthViewSizer(image2dItem.widthInMeters)
                }

                viewRenderable
            })
    }
}
