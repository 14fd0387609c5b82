/*
 * Connects to every device the system already reports as connected over GATT, optionally leaving
 * out some addresses, and polls each device's RSSI through GattCallback, with one queued step per
 * second on its own OperationQueue. When no device is found, start or startWithExclusion posts
 * itself again on the given handler after 180000 ms, which is three minutes, and keeps retrying
 * until a device appears or the pending posts are removed. stop closes all connections, and
 * terminate shuts down the queue.
 */
package id.unify.sdk.sensors.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Class to manage BLE scanner for trusted devices.
 * It connects to GATT devices that are connected to the users' phone.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class TrustedDeviceScanner {
    private static final String TAG = TrustedDeviceScanner.class.getSimpleName();
    private Context context;
    private BluetoothLe btLeSensor;
    private Handler handlerQueue;
    /**
     * A CopyOnWriteArrayList, so the queue thread can run contains checks while this class adds
     * entries and clears the list.
     */
    private List<BluetoothGatt> connectedGatt = new CopyOnWriteArrayList<>();
    private OperationQueue operationQueue;

    private static final int RSSI_POLL_PERIOD_MS = 1000;
    private static final int GET_CONNECTED_DEVICES_RETRY_PERIOD_MS = 180000;

    TrustedDeviceScanner(@NonNull Context context, @NonNull BluetoothLe btLeSensor, Handler handlerQueue) {
        this.context = context;
        this.btLeSensor = btLeSensor;
        this.handlerQueue = handlerQueue;
        this.operationQueue = new OperationQueue(RSSI_POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
        this.operationQueue.start();
    }

    /**
     * getBluetoothManager must be non-null here; TrustedDevices.start checks this before its first
     * call.
     */
    void start() {
        final List<BluetoothDevice> devices = btLeSensor.getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT);
        // No connected device yet, so check again later.
        if (devices.isEmpty()) {
            Logger.safeLog(TAG, String.format("No connected device found, try again to after %s ms", GET_CONNECTED_DEVICES_RETRY_PERIOD_MS));
            // The retry runs on the handler's thread, and TrustedDevices.stop cancels it by
            // removing that handler's callbacks.
            handlerQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.safeLog(TAG, String.format("%s ms has past, re-run the start() method to start over", GET_CONNECTED_DEVICES_RETRY_PERIOD_MS));
                    start();
                }
            }, GET_CONNECTED_DEVICES_RETRY_PERIOD_MS);
            return;
        }

        // These connections are closed only by stop, which BluetoothLe.start triggers before each
        // restart, so repeated starts don't pile up connections.
        connectDevices(devices);
    }

    /**
     * Uses the same retry loop as start, and every retry reuses the same exclusion list.
     */
    void startWithExclusion(final List<String> exclusionAddressList) {
        final List<BluetoothDevice> devices =
                excludeDevices(btLeSensor.getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT), exclusionAddressList);

        if (devices.isEmpty()) {
            Logger.safeLog(TAG, String.format("No connected device found, try again to after %s ms", GET_CONNECTED_DEVICES_RETRY_PERIOD_MS));
            handlerQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.safeLog(TAG, String.format("%s ms has past, re-run the startWithExclusion() method to start over", GET_CONNECTED_DEVICES_RETRY_PERIOD_MS));
                    startWithExclusion(exclusionAddressList);
                }
            }, GET_CONNECTED_DEVICES_RETRY_PERIOD_MS);
            return;
        }

        connectDevices(devices);
    }

    void stop() {
        disconnectAllGatt();
    }

    void terminate() {
        operationQueue.stop();
    }

    /**
     * Removes from deviceList, in place, each device whose address is in exclusionList, and
     * returns that same list.
     */
    private List<BluetoothDevice> excludeDevices(List<BluetoothDevice> deviceList, List<String> exclusionList) {
        for (String addr : exclusionList) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (addr.equals(deviceList.get(i).getAddress())) {
                    deviceList.remove(i);
                }
            }
        }
        return deviceList;
    }

    /**
     * Gives each device its own callback, and all callbacks share one queue and one list.
     */
    private void connectDevices(List<BluetoothDevice> deviceList) {
        for (BluetoothDevice btDevice : deviceList) {
            GattCallback gattCallback = new GattCallback(btLeSensor, operationQueue, connectedGatt);
            BluetoothGatt gatt = btDevice.connectGatt(context, false, gattCallback);
            connectedGatt.add(gatt);
        }
    }

    /**
     * Iterating the copy-on-write list walks a snapshot. The clear at the end makes every pending
     * queued read return early.
     */
    private void disconnectAllGatt() {
        for (BluetoothGatt gatt : connectedGatt) {
            gatt.disconnect();
            gatt.close();
        }
        connectedGatt.clear();
    }
}
