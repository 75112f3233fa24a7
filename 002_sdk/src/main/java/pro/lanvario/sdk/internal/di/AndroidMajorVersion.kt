package pro.lanvario.sdk.internal.di

import android.os.Build

/**
 * The API level of the device, e.g. 26 for Android 8.0.
 */
internal fun getAndroidMajorVersion(): Int = Build.VERSION.SDK_INT
