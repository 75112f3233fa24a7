// Stand-in for com.google.android.gms.location.LocationServices (Play services, not served): one shared client fed by setMockLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

public final class LocationServices {

    private static final FusedLocationProviderClient CLIENT = new FusedLocationProviderClient();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return CLIENT;
    }

    /**
     * Sets the location every client reports ({@code null}: none, so location is unavailable).
     * A non-null location is also delivered to the callbacks registered for updates.
     */
    public static void setMockLocation(Location location) {
        CLIENT.setLocation(location);
    }
}
