/*
 * Keeps one GATT connection for each address in a supplied list and polls RSSI through
 * GattCallback, pacing queued reads with its own OperationQueue at the 300 ms period, started in
 * the constructor. start compares the new list with the previous one, closes connections for
 * dropped addresses, opens connections for added ones and keeps the new list. connectedGatt is
 * shared with every callback, so reads still queued for closed connections return early. stop
 * closes every connection and keeps the queue running, while terminate shuts the queue down.
 */
package id.unify.sdk.sensors.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class TrustedDeviceConnector {
    private static final String TAG = TrustedDeviceConnector.class.getSimpleName();
    private static final int RSSI_POLL_PERIOD_MS = 300;
    private List<String> currentAddressList = new ArrayList<>();
    private List<BluetoothGatt> connectedGatt = new ArrayList<>();
    private Context context;
    private BluetoothLe btLeSensor;
    private OperationQueue operationQueue;

    TrustedDeviceConnector(@NonNull Context context, @NonNull BluetoothLe btLeSensor) {
        this.context = context;
        this.btLeSensor = btLeSensor;
        this.operationQueue = new OperationQueue(RSSI_POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
        this.operationQueue.start();
    }

    /**
     * For example, current [A, B] and new [B, C] give stop [A] and start [C], and B's connection
     * is left as it is. An address that appears twice in newList and is not current gets two
     * connections.
     */
    void start(@NonNull List<String> newList) {
        List<String> listToStop = getListToStop(currentAddressList, newList);
        List<String> listToStart = getListToStart(currentAddressList, newList);

        Logger.safeLog(TAG, "List to stop: " + listToStop);
        Logger.safeLog(TAG, "List to start: " + listToStart);

        // Disconnect and close gatt for device no longer trusted
        disconnectGatt(listToStop);

        // Connect and create a new gatt object for newly trusted device
        connectGatt(listToStart);

        // The addresses are copied into this class's own list, so later changes to the caller's
        // list don't affect the next comparison.
        currentAddressList.clear();
        currentAddressList.addAll(newList);
    }

    /**
     * Clearing the list makes the next start treat every address as new and connect them all.
     */
    void stop() {
        Logger.safeLog(TAG, "Stop all gatt connection in trusted bluetooth le device connector");
        disconnectAllGatt();
        currentAddressList.clear();
    }

    void terminate() {
        operationQueue.stop();
    }

    private List<String> getListToStop(List<String> currentList, List<String> newList) {
        List<String> listToStop = new ArrayList<>();
        for (String entry : currentList) {
            if (!newList.contains(entry)) {
                listToStop.add(entry);
            }
        }
        return listToStop;
    }

    private List<String> getListToStart(List<String> currentList, List<String> newList) {
        List<String> listToStart = new ArrayList<>();
        for (String entry : newList) {
            if (!currentList.contains(entry)) {
                listToStart.add(entry);
            }
        }
        return listToStart;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, which stops the
     * loop and skips the update of currentAddressList in start. With autoConnect false,
     * connectGatt asks for a direct connection.
     */
    private void connectGatt(List<String> listToStart) {
        for (String address : listToStart) {
            BluetoothDevice btDevice = btLeSensor.getBluetoothAdapter().getRemoteDevice(address);
            GattCallback gattCallback = new GattCallback(btLeSensor, operationQueue, connectedGatt);
            BluetoothGatt gatt = btDevice.connectGatt(context, false, gattCallback);
            connectedGatt.add(gatt);
        }
    }

    /**
     * Matches connections by device address and removes them through the iterator while walking
     * the list. Once a connection is removed, its queued reads return early.
     */
    private void disconnectGatt(List<String> listToStop) {
        for (String address : listToStop) {
            Iterator<BluetoothGatt> iterator = connectedGatt.iterator();
            while (iterator.hasNext()) {
                BluetoothGatt gatt = iterator.next();
                if (address.equals(gatt.getDevice().getAddress())) {
                    gatt.disconnect();
                    gatt.close();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Disconnects and closes each connection before clearing the shared list, which ends the
     * polling cycle of every callback.
     */
    private void disconnectAllGatt() {
        for (BluetoothGatt gatt : connectedGatt) {
            gatt.disconnect();
            gatt.close();
        }
        connectedGatt.clear();
    }
}
