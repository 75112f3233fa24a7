// Stand-in for ARCore's ArCoreApk: the availability answer comes from a static setting.
package com.google.ar.core;

import android.content.Context;

public abstract class ArCoreApk {

    public enum Availability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isUnknown() {
            return this == UNKNOWN_ERROR || this == UNKNOWN_CHECKING || this == UNKNOWN_TIMED_OUT;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD || this == SUPPORTED_INSTALLED;
        }

        public boolean isUnsupported() {
            return this == UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk() { };

    private static volatile Availability availability = Availability.SUPPORTED_INSTALLED;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /** Stand-in control: the value that {@link #checkAvailability} returns from now on. */
    public static void setAvailability(Availability value) {
        availability = value;
    }

    /**
     * Returns the static setting, SUPPORTED_INSTALLED by default, unlike ARCore, which checks the
     * device and may answer UNKNOWN_CHECKING first.
     */
    public Availability checkAvailability(Context context) {
        return availability;
    }
}
