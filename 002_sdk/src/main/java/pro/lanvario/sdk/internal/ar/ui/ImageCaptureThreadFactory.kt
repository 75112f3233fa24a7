/*
 * Creates threads for an executor, and every thread gets the same name, ImageCaptureThread.
 */
package pro.lanvario.sdk.internal.ar.ui

import java.util.concurrent.ThreadFactory

internal object ImageCaptureThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable,
            "ImageCaptureThread"
        )
}
