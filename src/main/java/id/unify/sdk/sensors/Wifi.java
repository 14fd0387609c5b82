/*
 * Collects nearby Wi-Fi access points as data points by running a continuous scan loop. The
 * constructor keeps the application context, looks up the WifiManager and starts a handler thread.
 * start registers a receiver for scan-result broadcasts, dispatched on that thread, and triggers
 * the first scan. Each broadcast turns every ScanResult into a data point for the listener and
 * immediately requests another scan, so scanning continues until stop or terminate unregisters the
 * receiver. An atomic flag, set on registration and cleared on unregistration, makes repeated
 * start and stop calls no-ops.
 */
package id.unify.sdk.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Wifi implements Sensor {
    private final static String TAG = Wifi.class.getSimpleName();

    /**
     * Application context, so the receiver registration is not tied to the lifetime of the context
     * passed in.
     */
    private Context appContext;
    /**
     * Can be null when the service is missing, and isAvailable and isPermitted both check for
     * that.
     */
    private WifiManager wifiManager;
    private DataPointListener dataPointListener;
    private HandlerThread wifiScanningThread;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Restricts the receiver to scan-results broadcasts.
     */
    private IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Handler on wifiScanningThread, passed to registerReceiver so onReceive runs off the main
     * thread.
     */
    private Handler jobQueue;

    public Wifi(Context context) {
        this.appContext = context.getApplicationContext();
        this.wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        startWifiScanningThread();
    }


    private void startWifiScanningThread() {
        // Keeps one thread per instance; the constructor is the only caller.
        if (wifiScanningThread != null) {
            return;
        }

        wifiScanningThread = new HandlerThread("WifiScanningThread");
        wifiScanningThread.start();
        jobQueue = new Handler(wifiScanningThread.getLooper());
    }


    private void stopWifiScanningThread() {
        if (wifiScanningThread == null) {
            return;
        }
        // quitSafely lets messages already due be handled before the looper ends, while quit drops
        // pending messages.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            wifiScanningThread.quitSafely();
        } else {
            wifiScanningThread.quit();
        }

    }


    /**
     * Starts WiFi network scanner and read the results through wifi receiver and convert it to data point and notify data point listener
     */
    @SuppressLint("MissingPermission")
    private void startWifiDataScanner() {

        // isPermitted also requires Wi-Fi to be enabled, so with Wi-Fi off nothing is registered
        // and isRunning stays false.
        if (!isPermitted()) {
            Logger.safeLog(TAG, "Wifi is not available or not permitted, wifi collection helper is stopping.");
            return;
        }

        // A new receiver is made on each start; stopWifiDataScanner nulls it again.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Repeats the filter's action check inside the handler.
                if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    return;
                }

                // One data point per access point: a scan that finds three networks makes three
                // listener calls, and an empty list makes none but still triggers the next scan.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    id.unify.sdk.sensors.datapoints.Wifi wifi = new id.unify.sdk.sensors.datapoints.Wifi(scanResult);
                    onNewSensorDataPoint(wifi);
                }
                // Requesting the next scan from inside the handler is what keeps collection going
                // without a timer.
                wifiManager.startScan();
            }
        };


        // Registered before the first startScan so the first batch of results has a receiver.
        appContext.registerReceiver(broadcastReceiver, intentFilter, null, jobQueue);
        wifiManager.startScan();
        // Set only after registration, so isRunning reflects an active receiver.
        isRunning.set(true);
        Logger.safeLog(TAG, "Starting Wifi service!");
    }

    private void stopWifiDataScanner() {
        Logger.safeLog(TAG, "Stopping Wifi service!");
        // A null receiver means the scanner never started or was already stopped, and the flag is
        // left untouched.
        if (broadcastReceiver == null) {
            return;
        }
        appContext.unregisterReceiver(broadcastReceiver);
        // Nulling the receiver is what lets a later start or terminate tell that it is no longer
        // registered.
        broadcastReceiver = null;
        isRunning.set(false);
    }


    /**
     * asynchronous handling of sensor data changed event
     */
    private void onNewSensorDataPoint(DataPoint dataPoint) {
        // Points that arrive before start assigns a listener are dropped.
        if (dataPointListener == null) {
            return;
        }
        dataPointListener.onNewSensorDataPoint(dataPoint);
    }


    /**
     * Conditions required to start wifi sensor
     * 1. Wifi manager available
     * 2. ACCESS_WIFI_STATE permission in manifest
     * 3. CHANGE_WIFI_STATE permission in manifest
     * 4. ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION in manifest
     *
     * @return true if all conditions are available.
     */
    @Override
    public boolean isAvailable() {
        // Checks manifest declarations only: the WifiManager must exist and both Wi-Fi permissions
        // plus at least one location permission must be declared.
        boolean hasAccessWifiStateDefined = Utilities.isPermissionDefinedInManifest(this.appContext, Manifest.permission.ACCESS_WIFI_STATE);
        boolean hasChangeWifiStateDefined = Utilities.isPermissionDefinedInManifest(this.appContext, Manifest.permission.CHANGE_WIFI_STATE);
        boolean isCoarseLocationDefined = Utilities.isPermissionDefinedInManifest(this.appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isFineLocationDefined = Utilities.isPermissionDefinedInManifest(this.appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasLocationPermission = isCoarseLocationDefined || isFineLocationDefined;
        return this.wifiManager != null && hasAccessWifiStateDefined && hasChangeWifiStateDefined && hasLocationPermission;
    }

    /**
     * Conditions to start wifi sensor are granted.
     * 1. ACCESS_WIFI_STATE was granted
     * 2. CHANGE_WIFI_STATE was granted
     * 3. ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION were granted
     * 4. Wifi is enabled
     *
     * @return true if all granted.
     */
    @Override
    public boolean isPermitted() {

        // check access wifi state permission
        boolean hasAccessWifiState = Utilities.isPermissionGranted(this.appContext, Manifest.permission.ACCESS_WIFI_STATE);

        // check change wifi state permission
        boolean hasChangeWifiState = Utilities.isPermissionGranted(this.appContext, Manifest.permission.CHANGE_WIFI_STATE);

        // check location permission
        boolean isFineLocationGranted = Utilities.isPermissionGranted(this.appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isCoarseLocationGranted = Utilities.isPermissionGranted(this.appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasLocationPermission = isFineLocationGranted || isCoarseLocationGranted;
        // A disabled radio counts as not permitted, so start exits early.
        boolean isWifiOperational = this.wifiManager != null && wifiManager.isWifiEnabled();

        return hasAccessWifiState && hasChangeWifiState && hasLocationPermission && isWifiOperational;
    }

    /**
     * Fetches metadata of wifi sensor
     *
     * @return metadata information
     */
    @Override
    public Map<String, String> getMetadata() {
        // No metadata is reported, so callers always get an empty map.
        return new TreeMap<>();
    }

    @Override
    public synchronized void start(DataPointListener listener, int delay) {
        // A second start while running keeps the first listener and receiver.
        if (isRunning()) {
            return;
        }
        this.dataPointListener = listener;
        startWifiDataScanner();
    }

    @Override
    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }
        stopWifiDataScanner();
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void terminate() {
        // Unregisters the receiver before the handler thread is quit.
        stopWifiDataScanner();
        if (broadcastReceiver != null) {
            appContext.unregisterReceiver(broadcastReceiver);
        }
        // The thread ends last, once no receiver can dispatch broadcasts to its handler.
        stopWifiScanningThread();
        Logger.safeLog(TAG, "Wifi is terminated.");
    }


    @Override
    public String getName() {
        return "wifi";
    }
}
