package pro.lanvario.sdk.internal.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.util.Size
import com.google.ar.core.ArImage
import java.io.ByteArrayOutputStream

/**
 * Utility class to support image conversions from YUV420 to YUV NV21, YUV NV21 to JPEG, etc.
 */
class ImageUtil {
    companion object {
        /**
         * The number of bits used to encode the frame number as a padded bit array.
         */
        private const val FRAMENUMBER_BIT_COUNT = 16

        // The width in pixels of each row of embedded data.
        private const val EMBEDDED_DATA_PADDING = 8

        private const val SHOW_EMBEDDED_DATA_SCREEN_CENTER = false

        /** Number of bytes per pixel depending on the format. */
        private val BYTES_PER_PIXEL = ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8

        /** Number of bytes written per row for each encoded bit of the frame number. */
        private val EMBEDDED_DATA_BYTES_PER_ROW =
            EMBEDDED_DATA_PADDING * BYTES_PER_PIXEL
    }

    /**
     * Stores rotation constants for use when specifying rotation parameters.
     */
    enum class Rotation(val degrees: Float) {
        ROTATE_O(0F),
        ROTATE_90(90F),
        ROTATE_180(180F),
        ROTATE_270(270F)
    }

    /**
     * Each thread reuses its own buffer, replaced whenever an image of a different size is
     * converted; clear() discards it for the calling thread only.
     */
    private val yuvBuffer = ThreadLocal<YuvBuffer>()

    /**
     * Conversion from YUV420888 to NV21.
     *
     * Retrieve NV21 on Android from a YUV_420_888 image. It takes interleaved chroma
     * offset by 1 as the U value.
     *
     * This method also encodes the frame number (if one is provided) into a bit field
     * at a corner of the image so it can be read directly from the resulting
     * image. The bit field consists of 16 bits, each filling imageHeight / 16 rows of
     * 8 pixels, in the upper left or (for 180 and 270 degree rotations) lower right corner.
     *
     * Because the crop rectangle specified in the source image may not be at (0,0) (which
     * is not documented behavior in [ImageFormat.YUV_420_888], but it does happen)
     * this method behaves very carefully to skip the padding lines/pixels.
     *
     * @param image a native [Image], ARCore [ArImage].
     * @param frameNumber - if provided, the frame number that will be embedded as a bit field.
     * @param rotation the rotation used to choose the corner for the frame number.
     */
    fun convertYUV420888ToNV21(
        image: Image,
        frameNumber: Int? = null,
        rotation: Rotation = Rotation.ROTATE_O): ByteArray {
        // ArImage sizes come from width/height; other images use their crop rectangle.
        val imageSize =
            if (image is ArImage) {
                Size(image.width, image.height)
            } else {
                Size(image.cropRect.width(), image.cropRect.height())
            }

        val pixelCount = imageSize.width * imageSize.height
        val buffer = yuvBuffer.get()?.takeIf { it.pixelCount == pixelCount }
            ?: YuvBuffer(pixelCount).also { yuvBuffer.set(it) }

        // The buffer is reused, so its position is reset before this call writes into its backing
        // array.
        buffer.buffer.rewind()
        imageToByteBuffer(image, buffer.buffer.array(), buffer.pixelCount)

        if (frameNumber != null) {
            embedFrameNumber(
                buffer.buffer.array(),
                imageSize.width,
                imageSize.height,
                frameNumber,
                rotation)
        }

        // This is the thread's shared array, so the next conversion on the same thread overwrites
        // it.
        return buffer.buffer.array()
    }

    /**
     * Convert the ARCore Image in YUV420 format into the buffer specified. The output buffer
     * must have an exact pixel count as specified. Special attention has been paid to handle
     * crop rectangles, offset pixels, and row padding in the source image.
     */
    private fun imageToByteBuffer(image: Image, outputBuffer: ByteArray, pixelCount: Int) {
        // Only YUV_420_888 is accepted; any other format throws IllegalStateException.
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalStateException(
                "The image format was ${image.format} and not YUV_420_888.")
        }

        val imageCrop = if (image is ArImage) {
            Rect(0, 0, image.width, image.height)
        } else {
            image.cropRect
        }

        val imagePlanes = image.planes

        // Note: U/V channels may be interleaved (NV12 or NV21)
        imagePlanes.withIndex().forEach {
            val yuvIndex = it.index
            val plane = it.value

            val outputStride: Int
            var outputOffset: Int
            when (yuvIndex) {
                0 -> {
                    // y channel
                    // TODO: assert on not interleaved
                    outputStride = 1
                    outputOffset = 0
                }
                1 -> {
                    // u channel (interleaved after V in NV21, so offset by 1)
                    outputStride = 2
                    // NV21 is the full Y plane followed by interleaved V,U pairs. With pixelCount
                    // 8, V goes to bytes 8, 10, … and U goes to bytes 9, 11, ….
                    outputOffset = pixelCount + 1
                }
                2 -> {
                    // v channel
                    outputStride = 2
                    outputOffset = pixelCount
                }
                else -> {
                    // not supported for now
                    return@forEach
                }
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            // We have to divide the width and height by two if it's not the Y channel plane.
            // Example: In a 200x200 image the crop Rect will still be 200x200 for the Y channel,
            //   but it will only be 100x100 (sub-sampled) for the U and V channels.
            val planeCrop =
                if (yuvIndex == 0) {
                    // Chroma planes are half size; odd crop edges round down, e.g. left 3 becomes
                    // 1.
                    imageCrop
                } else {
                    // TODO: upper plane looks not equal to imageCrop height
                    Rect(
                        imageCrop.left / 2,
                        imageCrop.top / 2,
                        imageCrop.right / 2,
                        imageCrop.bottom / 2
                    )
                }

            val planeWidth = planeCrop.width()
            val planeHeight = planeCrop.height()

            // Intermediate buffer used to store the bytes of each row.
            val rowBuffer = ByteArray(plane.rowStride)

            // With pixelStride 2 and width 100, this reads 199 bytes, not 200. The final row of a
            // plane may end without trailing padding, so reading the full stride could run past
            // the buffer.
            val rowSize = if (pixelStride == 1 && outputStride == 1) {
                planeWidth
            } else {
                // Read only up to the last pixel of the row, since the stride may include data
                // from pixels other than this particular plane and row.
                (planeWidth - 1) * pixelStride + 1 // the last pixel needs only one byte
            }

            // Fast path: the plane is tightly packed, so it can be copied in one go.
            if (outputStride == 1 && rowStride == image.width && planeWidth == image.width && pixelStride == 1) {
                // Only the Y plane can take this path, because only it has outputStride 1. It
                // copies pixelCount contiguous bytes starting at the first cropped row.
                val offset = planeCrop.top * rowStride
                planeBuffer.position(offset)

                planeBuffer.get(outputBuffer, 0, pixelCount)
                outputOffset += pixelCount
            } else {
                // Otherwise extract the crop of the current plane row by row. Each row is
                // positioned using the rowStride, since rows may be padded beyond the crop width
                // and the crop may start at an offset within the row.
                
                for (row in 0 until planeHeight) {
                    // With crop top 2, left 4, rowStride 640 and pixelStride 2, row 0 starts at
                    // 2*640 + 4*2 = 1288.
                    val offset = (row + planeCrop.top) * rowStride + (planeCrop.left * pixelStride)
                    
                    planeBuffer.position(offset)
                    
                    if (pixelStride == 1 && outputStride == 1) {
                        // No strides needed, use bulk copy:
                        
                        planeBuffer.get(outputBuffer, outputOffset, rowSize)
                        outputOffset += rowSize
                    } else {
                        // Uncommon but possible case. Need to use single byte read methods:

                        planeBuffer.get(rowBuffer, 0, rowSize)

                        for (col in 0 until planeWidth) {
                            // This takes every pixelStride-th byte. The output advances by 2 for
                            // chroma, so U and V land in alternating slots.
                            val value = rowBuffer[col * pixelStride]
                            outputBuffer[outputOffset] = value
                            outputOffset += outputStride
                        }
                    }
                }
            }
        }
    }

    /** Uses Android's native code to convert from NV21 to JPEG. */
    private fun convertNV21ToJPEG(nv21: ByteArray, width: Int, height: Int, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)

        yuv.compressToJpeg(Rect(0, 0, width, height), quality, out)

        return out.toByteArray()
    }

    /**
     * Function to support conversion from YUV to JPEG. It is implemented by first converting the
     * YUV image to NV21, then JPEG. The JPEG is rotated afterwards if needed.
     */
    fun convertYUV420888ToJPEG(image: Image, rotation: Rotation = Rotation.ROTATE_O): ByteArray {
        // No frame number is embedded here, and the JPEG is encoded at quality 100.
        val data = convertNV21ToJPEG(convertYUV420888ToNV21(image),
            if (image is ArImage) image.width else image.cropRect.width(),
            if (image is ArImage) image.height else image.cropRect.height(),
            100)

        return rotateJPEGByteArray(data, rotation)
    }

    fun clear() {
        yuvBuffer.remove()
    }

    /**
     * Embed the frame number at a specified corner (assumes top left of the unrotated image) of the
     * NV21 byte array.
     *
     * @param nv21ByteArray a NV21 byte array.
     * @param imageWidth the width of the image.
     * @param imageHeight the height of the image.
     * @param frameNumber the frame number to embed.
     * @param rotation the rotation of the image and its byte array.
     */
    private fun embedFrameNumber(
        nv21ByteArray: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        frameNumber: Int,
        rotation: Rotation) {

        // Only the Y plane is written. Bits 15 down to 0 of frameNumber are encoded, and higher
        // bits are dropped. For a 480-row image each bit covers 30 rows of 8 bytes.
        var currentPosition = 0

        // By default we start at the top-left corner and work down.
        var bytesPerRowIncrement = imageWidth * BYTES_PER_PIXEL

        // For a 640x480 image the start is 307200 - 8 = 307192, the last 8 bytes of the bottom
        // row. Each step then moves up one row.
        if (rotation == Rotation.ROTATE_180 || rotation == Rotation.ROTATE_270) {
            // Start in the bottom right of the original image.
            currentPosition = imageHeight * bytesPerRowIncrement - EMBEDDED_DATA_BYTES_PER_ROW

            // Negative increment to move up instead of down when rotating 180 or 270 degrees.
            bytesPerRowIncrement *= -1
        }

        // Encode the frame number. FRAMENUMBER_BIT_COUNT bits are used with padding.
        rows@ for (bitPosition in FRAMENUMBER_BIT_COUNT - 1 downTo 0) {
            // A set bit is written as full luma (0xFF) and a clear bit as zero.
            val byteValue = if (frameNumber.shr(bitPosition).and(1) == 1) {
                0xFF.toByte()
            } else {
                0x00.toByte()
            }

            // Integer division leaves leftover rows unmarked. An image shorter than 16 rows gets
            // no marker at all.
            for (r in 0 until imageHeight / FRAMENUMBER_BIT_COUNT) {
                nv21ByteArray.fill(
                    byteValue,
                    currentPosition,
                    (currentPosition + EMBEDDED_DATA_BYTES_PER_ROW))
                currentPosition += bytesPerRowIncrement
            }
        }
    }

    private fun rotateJPEGByteArray(data: ByteArray, rotation: Rotation): ByteArray {
        // A zero rotation returns the input unchanged. Any other rotation decodes, rotates,
        // re-encodes at quality 100 and recycles both bitmaps.
        if (rotation == Rotation.ROTATE_O) {
            return data
        }

        val sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val rotatedBitmap = rotateBitmap(sourceBitmap, rotation)
        val byteArrayOutputStream = ByteArrayOutputStream()

        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        sourceBitmap.recycle()
        rotatedBitmap.recycle()

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Rotate the supplied source bitmap by the degrees specified. Note that this will create a new
     * output bitmap and does not modify the source bitmap. Typical usage would be to call
     * sourceBitmap.recycle() after receiving the returned value if the source is no longer needed.
     */
    fun rotateBitmap(sourceBitmap: Bitmap, rotation: Rotation): Bitmap {
        if (rotation == Rotation.ROTATE_O) {
            // The same instance is returned here, so a caller that recycles the source also
            // recycles the result.
            return sourceBitmap
        }

        val matrix = Matrix()

        matrix.setRotate(rotation.degrees, sourceBitmap.width.toFloat(), sourceBitmap.height.toFloat())
        // createBitmap sizes the output to the rotated bounds, so 90 and 270 degrees swap width
        // and height.
        return Bitmap.createBitmap(sourceBitmap,
            0,
            0,
            sourceBitmap.width,
            sourceBitmap.height,
            matrix,
            true)
    }
}
