/*
 * Shows an image file as a view-based renderable in the AR scene. The file is opened on the IO
 * scheduler and decoded to a Bitmap on the computation scheduler. It is then zipped with an
 * inflated image layout, so the bitmap, alignment and sizing are applied on the main thread once
 * both are ready. The result is cached, so later activations reuse the same renderable.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.ImageView
import androidx.annotation.RequiresApi
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import pro.lanvario.ar.sceneform.rendering.FixedWidthViewSizer
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import pro.lanvario.model.proto.Image2d
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.extensions.toSingle
import pro.lanvario.sdk.internal.util.lanvarioFileInputStream

@RequiresApi(Build.VERSION_CODES.N)
class Image2dNode(private val image2dItem: Image2d.Item) : BaseNode<ViewRenderable>() {

    override val renderable: Maybe<ViewRenderable>
        get() = renderableDelegate.value

    private val file = image2dItem.file
    /**
     * lazy delays the load until BaseNode.onActivate reads renderable, which is after context is
     * set; cache() replays the one result to every subscriber.
     */
    private val renderableDelegate = lazy { loadRenderable().toMaybe().cache() }

    private fun loadRenderable(): Single<ViewRenderable> {
        Log.d(TAG, "Loading 2d image: $file")

        val bitmapStream = lanvarioFileInputStream(context, file)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { stream -> stream.use { BitmapFactory.decodeStream(it) } }
            .observeOn(AndroidSchedulers.mainThread())

        val renderableStream = ViewRenderable.builder()
            .setView(context, R.layout.tutorial_step_element_image_view)
            .build()
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())

        // If either source fails, the zipped Single fails and BaseNode disables the node.
        return renderableStream
            .zipWith(
                bitmapStream,
                BiFunction<ViewRenderable, Bitmap, ViewRenderable> { renderable, bitmap ->
                    renderable.apply {
                        view
                            .findViewById<ImageView>(R.id.tutorial_step_element_image)!!
                            .setImageBitmap(bitmap)
                        // onCamera is read only here, once per load, so changing it later does not
                        // affect the cached renderable.
                        if (onCamera) {
                            this.setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                            this.setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                        }
                        // A width of zero or less keeps the renderable's default sizer.
                        if (image2dItem.widthInMeters > 0) {
                            sizer = FixedWidthViewSizer(image2dItem.widthInMeters)
                        }
                    }
                }
            )
    }

    companion object {
        private val TAG = Image2dNode::class.java.simpleName
    }

}
