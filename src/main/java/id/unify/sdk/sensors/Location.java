/*
 * Streams device positions from the fused location provider to a DataPointListener. The
 * constructor starts a dedicated handler thread and builds a request at 1000 ms with a 500 ms
 * fastest interval and the caller's priority. It also creates a callback that wraps each non-null
 * last location as a location data point and forwards it. start passes that thread's looper to
 * requestLocationUpdates, so callbacks run there. An atomic flag records whether updates are
 * active and makes repeated start and stop calls no-ops, and terminate removes updates and then
 * quits the thread.
 */
package id.unify.sdk.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Location implements Sensor {
    private final static String TAG = Location.class.getSimpleName();

    /**
     * Requested update period; together with FAST_INTERVAL_MS it caps delivery at no more than one
     * fix every 500 ms.
     */
    private final int NORMAL_INTERVAL_MS = 1000;
    private final int FAST_INTERVAL_MS = 500;

    private Context context;
    /**
     * Passed unchanged to LocationRequest.setPriority, so it must be one of the LocationRequest
     * priority constants.
     */
    private int priority;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    private DataPointListener dataPointListener;
    private LocationRequest locationRequest;
    private HandlerThread locationUpdateThread;
    /**
     * Set true after a successful requestLocationUpdates and cleared only when the removal task
     * completes.
     */
    private AtomicBoolean locationUpdateStarted = new AtomicBoolean(false);

    public Location(Context context, int priority) {
        this.context = context;
        this.priority = priority;
        // Started first so its looper is ready when startLocationUpdates hands it to the provider.
        startLocationUpdateThread();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        // Request and callback are built once here and reused by every start and stop.
        initLocationRequest();
        initLocationCallBack();
    }


    /**
     * Start a new thread to receive location service updates
     */
    private void startLocationUpdateThread() {
        locationUpdateThread = new HandlerThread("locationUpdateThread");
        locationUpdateThread.start();
    }

    /**
     * Stops the location update thread
     */
    private void stopLocationUpdateThread() {
        if (locationUpdateThread != null) {
            // quitSafely lets messages already due be handled before the looper ends, while quit
            // drops pending messages.
            if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                locationUpdateThread.quitSafely();
            } else {
                locationUpdateThread.quit();
            }
        }
    }


    private void initLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(NORMAL_INTERVAL_MS);
        locationRequest.setFastestInterval(FAST_INTERVAL_MS);
        locationRequest.setPriority(this.priority);
    }

    private void initLocationCallBack() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest fix of a batch is forwarded, and a batch with no last location
                // produces nothing.
                android.location.Location rawLocation = locationResult.getLastLocation();
                if (rawLocation == null) {
                    return;
                }
                id.unify.sdk.sensors.datapoints.Location location = new id.unify.sdk.sensors.datapoints.Location(rawLocation);
                onNewSensorDataPoint(location);
            }
        };
    }


    /**
     * asynchronous handling of sensor data changed event
     */
    public void onNewSensorDataPoint(DataPoint dataPoint) {
        // Points that arrive before start assigns a listener are dropped.
        if (dataPointListener == null) {
            return;
        }
        dataPointListener.onNewSensorDataPoint(dataPoint);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Without a runtime grant no request is made, so the flag stays false and isRunning
        // reports not running even though start already stored the listener.
        if (!isPermitted()) {
            Logger.safeLog(TAG, "Start location updates but user didn't or turned off permission, so let's exit early");
            return;
        }

        // Callbacks are delivered on locationUpdateThread, not on the thread that called start.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, locationUpdateThread.getLooper());
        this.locationUpdateStarted.set(true);
        Logger.safeLog(TAG, "Location service started with priority: " + this.priority);

    }


    private void stopLocationUpdates() {
        // Removal is asynchronous, so isRunning can still read true just after stop returns, and a
        // start in that window returns early.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Cleared whether or not the removal task succeeded.
                        locationUpdateStarted.set(false);
                    }
                });
    }

    /**
     * Conditions to satisfy before starting the sensor:
     * 1. Has coarse or fine location permission in manifest.xml file
     * 2. Has location service
     *
     * @return true if conditions are satisfied
     */
    @Override
    public boolean isAvailable() {
        // Checks only manifest declarations, not runtime grants, which isPermitted checks
        // separately.
        boolean isCoarseLocationDefined = Utilities.isPermissionDefinedInManifest(this.context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isFineLocationDefined = Utilities.isPermissionDefinedInManifest(this.context, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasLocationPermission = isCoarseLocationDefined || isFineLocationDefined;
        boolean hasLocationService = context.getSystemService(Context.LOCATION_SERVICE) != null;


        return hasLocationPermission && hasLocationService;

    }

    /**
     * The conditions required to start sensor were granted by user:
     * coarse or fine location permission was granted
     *
     * @return true if permitted
     */
    @Override
    public boolean isPermitted() {
        boolean isFineLocationGranted = Utilities.isPermissionGranted(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isCoarseLocationGranted = Utilities.isPermissionGranted(this.context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return isCoarseLocationGranted || isFineLocationGranted;
    }


    @Override
    public Map<String, String> getMetadata() {
        Map<String, String> metadata = new TreeMap<>();
        // The constructor always builds a request, so this empty result is only a guard.
        if (this.locationRequest == null) {
            return metadata;
        }

        // TreeMap orders keys alphabetically, so with the defaults the map reads
        // fastestInterval=500, interval=1000, priority=the caller's value,
        // smallestDisplacement=the request's default.
        metadata.put("interval", Long.toString(this.locationRequest.getInterval()));
        metadata.put("fastestInterval", Long.toString(this.locationRequest.getFastestInterval()));
        metadata.put("priority", Integer.toString(this.locationRequest.getPriority()));
        metadata.put("smallestDisplacement", Float.toString(this.locationRequest.getSmallestDisplacement()));
        return metadata;
    }


    @Override
    public synchronized void start(DataPointListener listener, int delay) {
        // A second start while running keeps the first listener.
        if (isRunning()) {
            return;
        }
        this.dataPointListener = listener;
        startLocationUpdates();
    }

    @Override
    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }
        stopLocationUpdates();

    }

    @Override
    public boolean isRunning() {
        return locationUpdateStarted.get();
    }

    @Override
    public void terminate() {
        // Updates are removed before the delivery thread is quit, and this runs even if the sensor
        // was never started.
        stopLocationUpdates();
        stopLocationUpdateThread();

    }

    @Override
    public String getName() {
        return "location";
    }
}
