/*
 * Runs a repeating cycle on one GATT connection: read RSSI, discover services, report one
 * CONNECTED data point, then queue the next RSSI read. Each connection gets its own instance, but
 * all instances of one owner share its OperationQueue, which runs one queued step per tick, so
 * steps across devices are spaced out. Every queued step first checks that its gatt is still in
 * the owner's openGatts list. The partial point is held in newDataPoint between the RSSI callback
 * and the discovery callback.
 */
package id.unify.sdk.sensors.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.Bluetooth;

import java.util.List;

/**
 * A callback object which will update datapoint based on gatt status
 */

@SuppressLint("MissingPermission")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class GattCallback extends BluetoothGattCallback {
    private static final String TAG = GattCallback.class.getSimpleName();
    private BluetoothLe btLeSensor;
    /**
     * Built in onReadRemoteRssi and filled and sent in onServicesDiscovered; it is null again
     * after sending.
     */
    private Bluetooth newDataPoint;
    private OperationQueue operationQueue;
    /**
     * The owner's open connections. An operation still queued for a connection that has been
     * closed since is dropped.
     */
    private List<BluetoothGatt> openGatts;

    /**
     * Allows no construction without the sensor, queue and list.
     */
    private GattCallback() {

    }

    GattCallback(@NonNull BluetoothLe btLeSensor, @NonNull OperationQueue operationQueue,
                 @NonNull List<BluetoothGatt> openGatts) {
        this.btLeSensor = btLeSensor;
        this.operationQueue = operationQueue;
        this.openGatts = openGatts;
    }

    /**
     * On connect, the first RSSI read is queued rather than issued here, and that starts the
     * cycle. A disconnect with a non-success status queues a reconnect, while a disconnect with
     * GATT_SUCCESS only logs.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        final BluetoothDevice device = gatt.getDevice();

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Logger.safeLog(TAG, String.format("Device %s is connected.", device.getName()));
                operationQueue.queueOperation(new Runnable() {
                    @Override
                    public void run() {
                        if (!openGatts.contains(gatt)) return;
                        // readRemoteRssi returns false when the read could not be started. The
                        // connect call then tries to bring the link back, and the next
                        // STATE_CONNECTED queues a fresh read.
                        if (!gatt.readRemoteRssi()) {
                            Logger.safeLog(TAG, String.format("Failed to read RSSI from device %s", device.getName()));
                            // fall back mechanism: reconnect to the device
                            gatt.connect();
                        }
                    }
                });
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Logger.safeLog(TAG, String.format("Device %s is disconnected.", device.getName()));
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.safeLog(TAG, String.format("Device %s connection failed with status: %s", device.getName(), status));
                    // Retry connection after it fails
                    operationQueue.queueOperation(new Runnable() {
                        @Override
                        public void run() {
                            if (!openGatts.contains(gatt)) return;
                            Logger.safeLog(TAG, String.format("device %s disconnected, reconnecting...", device.getName()));
                            gatt.connect();
                        }
                    });
                    return;
                }
                break;
            default:
                Logger.safeLog(TAG, String.format("Unknown state: %s for device %s.", newState, device.getName()));
                break;
        }
    }

    /**
     * The finally block lets the failed-read return still reach discoverServices, and it also runs
     * if building the point throws, so the cycle always moves on to onServicesDiscovered.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        BluetoothDevice device = gatt.getDevice();

        try {
            // A failed read carries no RSSI, so no point is made, and the cycle goes on.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            // Uses the same conversion as the scan results in BluetoothLe, applied to an
            // elapsed-realtime reading.
            long timestampNanos = Utilities.transformTimestamp(SystemClock.elapsedRealtimeNanos());
            Logger.safeLog(TAG, String.format("New RSSI: %s, device: %s", rssi, device.getName()));

            newDataPoint = new Bluetooth(timestampNanos);
            newDataPoint.rssi = rssi;
        } finally {
            gatt.discoverServices();
        }
    }

    /**
     * The discovery status is not checked. The point is sent and then cleared, so a later failed
     * read cannot send it again. The finally block queues the next read even when there was no
     * point, which keeps the cycle going.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        final BluetoothDevice device = gatt.getDevice();
        try {
            if (newDataPoint == null) return;
            newDataPoint.deviceMacAddress = device.getAddress();
            newDataPoint.deviceName = device.getName();
            // -1 fills in values that only advertisements carry.
            newDataPoint.txPowerLevel = -1;
            newDataPoint.advertiseFlags = -1;
            newDataPoint.connected = "CONNECTED";

            // These info are not available currently for gattcallback
            newDataPoint.appearance = "<unknown>";
            newDataPoint.serviceData = "<unknown>";
            newDataPoint.manufacturerSpecificData = "<unknown>";

            newDataPoint.serviceUuids = "<unknown>";
            // For example, services with UUIDs A and B give "A B", because the trailing space from
            // the loop is deleted; a device with no services keeps "<unknown>".
            if (gatt.getServices().size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (BluetoothGattService service : gatt.getServices()) {
                    sb.append(service.getUuid());
                    sb.append(" ");
                }
                sb.deleteCharAt(sb.length() - 1);
                newDataPoint.serviceUuids = sb.toString();
            }

            btLeSensor.getDataPointListener().onNewSensorDataPoint(newDataPoint);
            newDataPoint = null;
        } finally {
            // Queuing rather than reading directly spaces consecutive reads on this connection by
            // at least one queue period.
            operationQueue.queueOperation(new Runnable() {
                @Override
                public void run() {
                    if (!openGatts.contains(gatt)) return;
                    if (!gatt.readRemoteRssi()) {
                        Logger.safeLog(TAG, String.format("Failed to initiate read of remote RSSI for device %s", device.getName()));
                        gatt.connect();
                    }
                }
            });
        }
    }
}
