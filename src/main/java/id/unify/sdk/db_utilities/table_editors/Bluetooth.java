package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;

/**
 * Stores and reads rows of the bluetooth table, one row per device seen.
 */
public class Bluetooth extends AbstractEditor {
    private static final String TAG = "Bluetooth";
    private final String sensorName = "bluetooth";
    private final String[] projection = {"id", "timestamp", "address", "name", "rssi", "services_uuid",
            "advertise_flags", "manufacturer_specific_data", "service_data", "tx_power_level",
            "appearance", "connected"};

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> devices) {
        final SQLiteStatement statement = db.compileStatement(
                "INSERT INTO bluetooth(timestamp,address,name,rssi,services_uuid,advertise_flags," +
                        "manufacturer_specific_data,service_data,tx_power_level,appearance,connected) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?)");

        try {
            for (DataPoint data : devices) {
                final id.unify.sdk.sensors.datapoints.Bluetooth device = (id.unify.sdk.sensors.datapoints.Bluetooth) data;

                statement.bindLong(1, device.timestampMicros);
                bindText(statement, 2, device.deviceMacAddress);
                // Devices often advertise no name.
                bindText(statement, 3, device.deviceName);
                statement.bindLong(4, device.rssi);
                bindText(statement, 5, device.serviceUuids);
                statement.bindLong(6, device.advertiseFlags);
                bindText(statement, 7, device.manufacturerSpecificData);
                bindText(statement, 8, device.serviceData);
                statement.bindLong(9, device.txPowerLevel);
                bindText(statement, 10, device.appearance);
                bindText(statement, 11, device.connected);
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    private static void bindText(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final id.unify.sdk.sensors.datapoints.Bluetooth[] devices = new id.unify.sdk.sensors.datapoints.Bluetooth[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnAddress = c.getColumnIndex("address");
        final int columnName = c.getColumnIndex("name");
        final int columnRssi = c.getColumnIndex("rssi");
        final int columnServicesUuid = c.getColumnIndex("services_uuid");
        final int columnAdvertiseFlags = c.getColumnIndex("advertise_flags");
        final int columnManufacturerData = c.getColumnIndex("manufacturer_specific_data");
        final int columnServiceData = c.getColumnIndex("service_data");
        final int columnTxPowerLevel = c.getColumnIndex("tx_power_level");
        final int columnAppearance = c.getColumnIndex("appearance");
        final int columnConnected = c.getColumnIndex("connected");

        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final id.unify.sdk.sensors.datapoints.Bluetooth device =
                    new id.unify.sdk.sensors.datapoints.Bluetooth(c.getLong(columnTimestamp));
            device.deviceMacAddress = c.getString(columnAddress);
            device.deviceName = c.getString(columnName);
            device.rssi = c.getInt(columnRssi);
            device.serviceUuids = c.getString(columnServicesUuid);
            device.advertiseFlags = c.getInt(columnAdvertiseFlags);
            device.manufacturerSpecificData = c.getString(columnManufacturerData);
            device.serviceData = c.getString(columnServiceData);
            device.txPowerLevel = c.getInt(columnTxPowerLevel);
            device.appearance = c.getString(columnAppearance);
            device.connected = c.getString(columnConnected);
            device.setId(c.getLong(columnId));
            devices[i] = device;
        }

        return devices;
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }
}
