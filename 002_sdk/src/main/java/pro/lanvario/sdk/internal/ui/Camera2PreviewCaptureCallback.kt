package pro.lanvario.sdk.internal.ui

import android.hardware.camera2.CameraCaptureSession

/**
 * Non-state-specific listener for capture results. None of the callbacks are overridden.
 */
private class Camera2PreviewCaptureCallback : CameraCaptureSession.CaptureCallback()
