// Stand-in for com.google.android.gms.location.LocationCallback (Play services, not served).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public LocationCallback() {
    }

    /** Parameter left unannotated on purpose: callers override it as {@code LocationResult?}. */
    public void onLocationResult(LocationResult result) {
    }
}
