/*
 * Reports whether the app appears to run on an emulator: true as soon as any one of the
 * fingerprint, model, manufacturer, brand-and-device or product checks matches.
 */
package pro.lanvario.sdk.internal.util

import android.os.Build

fun isEmulator(): Boolean {
  return Build.FINGERPRINT.startsWith("generic")
      || Build.FINGERPRINT.startsWith("unknown")
      || Build.MODEL.contains("google_sdk")
      || Build.MODEL.contains("Emulator")
      || Build.MODEL.contains("Android SDK built for x86")
      || Build.MANUFACTURER.contains("Genymotion")
      || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
      || "google_sdk" == Build.PRODUCT
}
