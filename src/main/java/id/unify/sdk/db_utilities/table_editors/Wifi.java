/*
 * Stores Wi-Fi scan results in the wifi table and rebuilds them as Wifi data points.
 * AbstractEditor.write calls writeToDB inside a transaction. readFromDB positions a cursor over
 * the projection columns and calls readFromCursor. Each result carries its frequency, signal
 * strength, MAC address, network name and row id.
 */
package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;

public class Wifi extends AbstractEditor {
    private static final String TAG = "Wifi";
    private final String sensorName = "wifi";
    private final String[] projection = {"id", "timestamp", "frequency", "rssi",
            "mac_address", "network_name"};

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> wifiList) {
        // The placeholder order must match the bind indexes below: timestamp 1, frequency 2, rssi
        // 3, mac_address 4, network_name 5.
        final SQLiteStatement statement = db.compileStatement(
                "INSERT INTO wifi(timestamp,frequency,rssi,mac_address,network_name) values(?,?,?,?,?)");


        try {
            for (DataPoint data : wifiList) {
                // A point of any other type throws ClassCastException, which write reports before
                // it rolls back the whole batch.
                final id.unify.sdk.sensors.datapoints.Wifi wifiData = (id.unify.sdk.sensors.datapoints.Wifi) data;

                statement.bindLong(1, wifiData.timestampMicros);
                statement.bindLong(2, wifiData.frequency);
                statement.bindLong(3, wifiData.rssi);
                // Android's bindString rejects null, so a scan result with a null MAC address or
                // network name fails the whole batch rather than storing NULL.
                statement.bindString(4, wifiData.macAddress);
                statement.bindString(5, wifiData.networkName);
                statement.executeInsert();
                // Clearing the bindings stops one row's values from carrying over to the next
                // insert.
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final id.unify.sdk.sensors.datapoints.Wifi[] wifi = new id.unify.sdk.sensors.datapoints.Wifi[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimeStamp = c.getColumnIndex("timestamp");
        final int columnFrequency = c.getColumnIndex("frequency");
        final int columnRssi = c.getColumnIndex("rssi");
        final int columnMacAddress = c.getColumnIndex("mac_address");
        final int columnNetworkName = c.getColumnIndex("network_name");

        // Reads count rows from the cursor's current position and advances after each row; the
        // caller guarantees that many rows remain.
        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimeStamp);
            // Frequency and rssi come back through getInt, matching the int fields that writeToDB
            // bound as longs.
            final int freq = c.getInt(columnFrequency);
            final int rssi = c.getInt(columnRssi);
            final String macAddress = c.getString(columnMacAddress);
            final String netName = c.getString(columnNetworkName);

            wifi[i] = new id.unify.sdk.sensors.datapoints.Wifi(ts, freq, rssi, macAddress, netName);
            // Keeps the database row id on the rebuilt Wifi point.
            wifi[i].setId(dbId);
        }

        return wifi;
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }
}
