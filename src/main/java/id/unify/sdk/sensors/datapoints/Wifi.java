package id.unify.sdk.sensors.datapoints;

import android.net.wifi.ScanResult;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * One network seen in a Wi-Fi scan, as stored in the wifi table.
 */
public class Wifi extends DataPoint {
    public int frequency;
    public int rssi;
    public String macAddress;
    public String networkName;

    /**
     * ScanResult's timestamp is microseconds since boot, so it is turned into nanoseconds for
     * Utilities.transformTimestamp.
     */
    public Wifi(ScanResult scanResult) {
        this(Utilities.transformTimestamp(scanResult.timestamp * 1000), scanResult.frequency,
                scanResult.level, scanResult.BSSID, scanResult.SSID);
    }

    public Wifi(long timestampMicros, int frequency, int rssi, String macAddress, String networkName) {
        super(timestampMicros);
        this.frequency = frequency;
        this.rssi = rssi;
        this.macAddress = macAddress;
        this.networkName = networkName;
    }

    @Override
    public String getCsvHeader() {
        return Csv.serialize("timestamp", "frequency", "rssi", "mac_address", "network_name");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, frequency, rssi, macAddress, networkName);
    }
}
