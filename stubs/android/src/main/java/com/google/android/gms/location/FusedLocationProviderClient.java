// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services, not served): reports the location set by LocationServices.setMockLocation.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Map<LocationCallback, Handler> callbacks = new LinkedHashMap<>();
    private Location location;

    FusedLocationProviderClient() {
    }

    public Task<LocationAvailability> getLocationAvailability() {
        return Tasks.forResult(new LocationAvailability(currentLocation() != null));
    }

    /** Succeeds with the set location, or with {@code null} when none is set. */
    public Task<Location> getLastLocation() {
        Location current = currentLocation();
        return Tasks.forResult(current == null ? null : new Location(current));
    }

    /**
     * Registers {@code callback}; it gets the set location now (if any) and every later one, posted
     * to {@code looper}, or to the main looper when {@code looper} is null.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        Location current;
        synchronized (this) {
            callbacks.put(callback, handler);
            current = location;
        }
        if (current != null) {
            deliver(callback, handler, current);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (this) {
            callbacks.remove(callback);
        }
        return Tasks.forResult(null);
    }

    void setLocation(Location newLocation) {
        Location copy = newLocation == null ? null : new Location(newLocation);
        List<Map.Entry<LocationCallback, Handler>> targets;
        synchronized (this) {
            location = copy;
            targets = new ArrayList<>(callbacks.entrySet());
        }
        if (copy != null) {
            for (Map.Entry<LocationCallback, Handler> target : targets) {
                deliver(target.getKey(), target.getValue(), copy);
            }
        }
    }

    private synchronized Location currentLocation() {
        return location;
    }

    private void deliver(LocationCallback callback, Handler handler, Location fix) {
        handler.post(() -> {
            synchronized (this) {
                // Skip callbacks removed (or registered again elsewhere) after this was posted.
                if (callbacks.get(callback) != handler) {
                    return;
                }
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(new Location(fix))));
        });
    }
}
