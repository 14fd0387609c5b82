/*
 * Runs a low-power Bluetooth LE scan and turns each scan result into a Bluetooth data point for
 * the listener given to start. A TrustedDevices helper is built in the constructor with this
 * sensor, and it reports GATT RSSI points through the same listener via getDataPointListener.
 * start and stop are synchronized. start tears down the scan and the trusted-device work before it
 * stores the new listener, then starts both again. isAvailable checks what the manifest declares,
 * while isPermitted checks runtime grants and an enabled adapter, and scanning begins only when
 * isPermitted holds.
 */
package id.unify.sdk.sensors.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.DataPointListener;
import id.unify.sdk.sensors.Sensor;
import id.unify.sdk.sensors.datapoints.Bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetooth LE sensor
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLe implements Sensor {
    private final static String TAG = BluetoothLe.class.getSimpleName();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Started and stopped right after this class's own scan in start, stop and terminate.
     */
    private TrustedDevices trustedDevices;
    /**
     * Set in start and read for every reported point, both here and in GattCallback through the
     * getter.
     */
    private DataPointListener dataPointListener;
    private Context context;

    /**
     * TrustedDeviceScanner lists connected GATT devices through this; it is null when the system
     * returned no Bluetooth service.
     */
    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * TrustedDeviceConnector resolves addresses through this; it is null when there is no manager
     * or no adapter.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public DataPointListener getDataPointListener() {
        return dataPointListener;
    }

    /**
     * The adapter stays null when the manager lookup fails, and every later adapter != null check
     * relies on that. TrustedDevices is created last because it receives this sensor, and it
     * starts its own handler thread at once.
     */
    public BluetoothLe(@NonNull Context context) {
        this.context = context;

        bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        this.trustedDevices = new TrustedDevices(context, this);
    }

    /**
     * Returns without setting isRunning when the build check, the permission and adapter check, or
     * the scanner lookup fails, so isRunning becomes true only after startScan has been called.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @SuppressLint("MissingPermission")
    private void startBluetoothDataScanning() {
        Logger.safeLog(TAG, "Starting Bluetooth scanning");

        /**
         * Bluetooth scanning is blocked on BlackBerry devices running Android 7.1.1.
         */
        if (Build.BRAND.equals("blackberry") &&
                Build.MANUFACTURER.equals("BlackBerry") &&
                Build.VERSION.RELEASE.equals("7.1.1")) {
            Logger.reportInfo("Blackberry has no bluetooth support on Android 7.1.1");

            return;
        }

        // isPermitted also guarantees that bluetoothAdapter is non-null and enabled, which the
        // getBluetoothLeScanner call below depends on.
        final boolean shouldStartCollector = isPermitted();
        if (!shouldStartCollector) {
            Logger.safeLog(TAG, "Bluetooth is not supported/enabled on this device. Stopping collection helper.");
            return;
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Bluetooth is disabled
        if (bluetoothLeScanner == null) {
            return;
        }

        // With the empty filter list every advertisement is reported, in the low-power mode set in
        // scanSettings, and all results arrive through bluetoothScanCallback.
        bluetoothLeScanner.startScan(filters, scanSettings, bluetoothScanCallback);
        isRunning.set(true);
    }

    /**
     * isRunning is cleared first, so it reads false even when the early return skips the scanner
     * calls. Pending batched results are flushed to the callback before the scan stops, so they
     * still become data points.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @SuppressLint("MissingPermission")
    private void stopBluetoothDataScanning() {
        Logger.safeLog(TAG, "Stopping Bluetooth scanning");
        isRunning.set(false);

        if (bluetoothLeScanner == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        bluetoothLeScanner.flushPendingScanResults(bluetoothScanCallback);
        bluetoothLeScanner.stopScan(bluetoothScanCallback);
    }

    /**
     * A single instance is kept so that flushPendingScanResults and stopScan refer to the same
     * callback that startScan was given. Each batched result is reported on its own, and a failure
     * is only logged, with isRunning left unchanged.
     */
    private ScanCallback bluetoothScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            reportBluetoothScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                reportBluetoothScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Logger.safeLog(TAG, "Scan failed, error code " + errorCode);
        }
    };

    /**
     * Marks the point NOT_CONNECTED, which separates advertisement points from the CONNECTED
     * points that GattCallback builds.
     */
    private void reportBluetoothScanResult(ScanResult scanResult) {
        long nsSinceEpoch = Utilities.transformTimestamp(scanResult.getTimestampNanos());
        Bluetooth bluetooth = new Bluetooth(nsSinceEpoch, scanResult, "NOT_CONNECTED");
        dataPointListener.onNewSensorDataPoint(bluetooth);
    }

    /**
     * Checks only that the permissions are declared, not that they are granted. It needs
     * BLUETOOTH, BLUETOOTH_ADMIN, either location permission and an adapter. For example, a
     * manifest with BLUETOOTH, BLUETOOTH_ADMIN and only ACCESS_COARSE_LOCATION passes.
     */
    @Override
    public boolean isAvailable() {
        final boolean hasBluetoothPermission
                = Utilities.isPermissionDefinedInManifest(context, Manifest.permission.BLUETOOTH);

        final boolean hasBluetoothAdminPermission
                = Utilities.isPermissionDefinedInManifest(context, Manifest.permission.BLUETOOTH_ADMIN);

        final boolean hasCoarseLocationPermission
                = Utilities.isPermissionDefinedInManifest(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasFineLocationPermission
                = Utilities.isPermissionDefinedInManifest(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final boolean hasLocationPermission
                = hasFineLocationPermission || hasCoarseLocationPermission;

        return hasBluetoothPermission && hasBluetoothAdminPermission && hasLocationPermission && bluetoothAdapter != null;
    }

    /**
     * Applies the same permission rule to runtime grants and also requires the adapter to be
     * enabled, so it turns false when Bluetooth is switched off.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean isPermitted() {
        final boolean bluetoothGranted
                = Utilities.isPermissionGranted(context, Manifest.permission.BLUETOOTH);

        final boolean bluetoothAdminGranted
                = Utilities.isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADMIN);

        final boolean fineLocationGranted
                = Utilities.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);

        final boolean coarseLocationGranted
                = Utilities.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        return bluetoothGranted
                && bluetoothAdminGranted
                && (fineLocationGranted || coarseLocationGranted)
                && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * The TreeMap returns keys in sorted order, and the map is empty when there is no adapter.
     */
    @SuppressLint("MissingPermission")
    @Override
    public @NonNull
    Map<String, String> getMetadata() {
        final Map<String, String> metadata = new TreeMap<>();

        if (bluetoothAdapter == null) return metadata;

        try {
            metadata.put("adapterName", bluetoothAdapter.getName());
            metadata.put("adapterAddress", bluetoothAdapter.getAddress());
            metadata.put("multipleAdvertisementSupported", Boolean.toString(bluetoothAdapter.isMultipleAdvertisementSupported()));
            metadata.put("offloadedFilteringSupported", Boolean.toString(bluetoothAdapter.isOffloadedFilteringSupported()));
            metadata.put("offloadedScanBatchingSupported", Boolean.toString(bluetoothAdapter.isOffloadedScanBatchingSupported()));
        } catch (NullPointerException ex) {
            // Return whatever metadata was collected before the failure
        }

        return metadata;
    }

    /**
     * The collectionIntervalHint is not read. The old scan and connections are stopped before the
     * listener is replaced, and only then are both started again.
     */
    @Override
    public synchronized void start(@NonNull DataPointListener dataPointListener, int collectionIntervalHint) {
        stopBluetoothDataScanning();
        trustedDevices.stop();
        this.dataPointListener = dataPointListener;
        startBluetoothDataScanning();
        trustedDevices.start();
    }

    /**
     * Leaves the TrustedDevices thread and polling queue alive, so a later start can resume.
     */
    @Override
    public synchronized void stop() {
        stopBluetoothDataScanning();
        trustedDevices.stop();
    }

    /**
     * Reflects only the advertisement scan, not the trusted-device connections.
     */
    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Also quits the TrustedDevices handler thread and shuts down its queue; both are created only
     * in constructors, so nothing recreates them afterwards.
     */
    @Override
    public void terminate() {
        stopBluetoothDataScanning();
        trustedDevices.terminate();
    }

    @Override
    public @NonNull
    String getName() {
        return "bluetooth";
    }

    /**
     * Although these fields are declared after the methods, their initializers run before the
     * constructor body, as with all field initializers.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private List<ScanFilter> filters = new ArrayList<>();
    private ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build();
}
