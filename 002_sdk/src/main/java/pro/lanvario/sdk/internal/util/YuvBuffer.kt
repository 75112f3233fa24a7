package pro.lanvario.sdk.internal.util

import android.graphics.ImageFormat

import java.nio.ByteBuffer

/**
 * Holds a byte buffer sized for a YUV_420_888 image with the given pixel count
 */
internal class YuvBuffer(val pixelCount: Int) {
    /**
     * YUV_420_888 counts 12 bits per pixel, so 1920×1080 needs 3,110,400 bytes.
     */
    val buffer: ByteBuffer = ByteBuffer.allocate(pixelCount * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8)
}
