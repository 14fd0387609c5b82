/*
 * Turns a Bluetooth LE scan result into a row of the bluetooth table, or holds fields that are set
 * one by one after a connection. The scan constructor takes the address, name and signal strength
 * from the device. It then reads flags, transmit power, service UUIDs, manufacturer data and
 * service data from the scan record, and flattens each multi-entry field into space-separated
 * text. toCsvLine writes the fields in the header's column order.
 */
package id.unify.sdk.sensors.datapoints;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

import java.util.List;
import java.util.Map;

/**
 * A Bluetooth LE device seen in a scan or polled over a GATT connection, as stored in the
 * bluetooth table. Fields a source cannot give are -1 or "&lt;unknown&gt;".
 */
public class Bluetooth extends DataPoint {
    private static final String UNKNOWN = "<unknown>";

    public String deviceMacAddress;
    public String deviceName;
    public int rssi;
    public String serviceUuids;
    public int advertiseFlags;
    public String manufacturerSpecificData;
    public String serviceData;
    public int txPowerLevel;
    public String appearance;
    /**
     * Copied from the caller unchanged.
     */
    public String connected;

    /**
     * GattCallback fills in the fields.
     */
    public Bluetooth(long timestampMicros) {
        super(timestampMicros);
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Bluetooth(long timestampMicros, ScanResult scanResult, String connected) {
        super(timestampMicros);
        this.deviceMacAddress = scanResult.getDevice().getAddress();
        this.deviceName = scanResult.getDevice().getName();
        this.rssi = scanResult.getRssi();
        this.connected = connected;
        // A scan gives no appearance, so this path always leaves it unknown.
        this.appearance = UNKNOWN;

        final ScanRecord record = scanResult.getScanRecord();
        // Without a scan record the constructor stops here, before any record field is read.
        if (record == null) {
            this.advertiseFlags = -1;
            this.txPowerLevel = -1;
            this.serviceUuids = UNKNOWN;
            this.manufacturerSpecificData = UNKNOWN;
            this.serviceData = UNKNOWN;
            return;
        }

        this.advertiseFlags = record.getAdvertiseFlags();
        // ScanRecord gives Integer.MIN_VALUE when the advertisement has no power level.
        this.txPowerLevel = record.getTxPowerLevel() == Integer.MIN_VALUE ? -1 : record.getTxPowerLevel();

        // Entries are separated by a space, as GattCallback joins service UUIDs.
        final StringBuilder uuids = new StringBuilder();
        final List<ParcelUuid> serviceUuidList = record.getServiceUuids();
        if (serviceUuidList != null) {
            for (ParcelUuid uuid : serviceUuidList) {
                uuids.append(uuid).append(' ');
            }
        }
        // Trimming drops the last separator, so a record with no UUIDs yields an empty string
        // rather than UNKNOWN.
        this.serviceUuids = uuids.toString().trim();

        final StringBuilder manufacturerData = new StringBuilder();
        final SparseArray<byte[]> manufacturerArray = record.getManufacturerSpecificData();
        if (manufacturerArray != null) {
            for (int i = 0; i < manufacturerArray.size(); i++) {
                // Each entry is the integer key, a colon and the hex of its bytes; for example,
                // key 6 becomes "6:" followed by Utilities.bytesToHex of its bytes, and entries
                // are joined by spaces.
                manufacturerData.append(manufacturerArray.keyAt(i)).append(':')
                        .append(Utilities.bytesToHex(manufacturerArray.valueAt(i))).append(' ');
            }
        }
        this.manufacturerSpecificData = manufacturerData.toString().trim();

        final StringBuilder data = new StringBuilder();
        final Map<ParcelUuid, byte[]> serviceDataMap = record.getServiceData();
        if (serviceDataMap != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : serviceDataMap.entrySet()) {
                // This uses the same key:hex layout as manufacturer data, with the service UUID as
                // the key.
                data.append(entry.getKey()).append(':')
                        .append(Utilities.bytesToHex(entry.getValue())).append(' ');
            }
        }
        this.serviceData = data.toString().trim();
    }

    @Override
    public String getCsvHeader() {
        // The header names differ from the field names (address, services_uuid); keep this list
        // and toCsvLine's values in the same order.
        return Csv.serialize("timestamp", "address", "name", "rssi", "services_uuid", "advertise_flags",
                "manufacturer_specific_data", "service_data", "tx_power_level", "appearance", "connected");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, deviceMacAddress, deviceName, rssi, serviceUuids, advertiseFlags,
                manufacturerSpecificData, serviceData, txPowerLevel, appearance, connected);
    }
}
