// Stand-in for the phone's services library (com.google.android.gms.location): hands location
// requests on to the platform LocationManager, so fixes from its providers reach the callback on
// the looper given.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one platform listener per callback, drops the old one before each new request, and
 * registers the new one with each provider that the priority names and the device has.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A callback asked for again replaces its earlier request.
     */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request,
                                                          final LocationCallback callback,
                                                          Looper looper) {
        removeListener(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> present = locationManager.getAllProviders();
        for (String provider : providersFor(request.getPriority())) {
            if (present.contains(provider)) {
                // The request's fastest interval is never used here, unlike the real client, which
                // can deliver fixes from other requests as often as that interval allows.
                locationManager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), listener, looper);
            }
        }
        listeners.put(callback, listener);
        return new Task<>();
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return new Task<>();
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * Satellite fixes only for high accuracy; the network for balanced and low power; only fixes
     * asked for by others when no power may be spent.
     */
    private static List<String> providersFor(int priority) {
        List<String> providers = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
            return providers;
        }
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }
}
