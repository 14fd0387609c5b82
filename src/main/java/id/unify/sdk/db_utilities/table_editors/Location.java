package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;

/**
 * Stores and reads rows of the location table. SQLite stores NaN as NULL, and NULL numbers are
 * read back as NaN.
 */
public class Location extends AbstractEditor {
    private static final String TAG = "Location";
    private final String sensorName = "location";
    private final String[] projection = {"id", "timestamp", "latitude", "longitude", "altitude",
            "horizontal_accuracy", "vertical_accuracy", "speed", "bearing", "floor", "satellite_count"};

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> locations) {
        final SQLiteStatement statement = db.compileStatement(
                "INSERT INTO location(timestamp,latitude,longitude,altitude,horizontal_accuracy," +
                        "vertical_accuracy,speed,bearing,floor,satellite_count) values(?,?,?,?,?,?,?,?,?,?)");

        try {
            for (DataPoint data : locations) {
                final id.unify.sdk.sensors.datapoints.Location location = (id.unify.sdk.sensors.datapoints.Location) data;

                statement.bindLong(1, location.timestampMicros);
                statement.bindDouble(2, location.latitude);
                statement.bindDouble(3, location.longitude);
                statement.bindDouble(4, location.altitude);
                statement.bindDouble(5, location.horizontalAccuracy);
                statement.bindDouble(6, location.verticalAccuracy);
                statement.bindDouble(7, location.speed);
                statement.bindDouble(8, location.bearing);
                if (location.floor != null) {
                    statement.bindString(9, location.floor);
                } else {
                    statement.bindNull(9);
                }
                statement.bindLong(10, location.satelliteCount);
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final id.unify.sdk.sensors.datapoints.Location[] locations = new id.unify.sdk.sensors.datapoints.Location[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnLatitude = c.getColumnIndex("latitude");
        final int columnLongitude = c.getColumnIndex("longitude");
        final int columnAltitude = c.getColumnIndex("altitude");
        final int columnHorizontalAccuracy = c.getColumnIndex("horizontal_accuracy");
        final int columnVerticalAccuracy = c.getColumnIndex("vertical_accuracy");
        final int columnSpeed = c.getColumnIndex("speed");
        final int columnBearing = c.getColumnIndex("bearing");
        final int columnFloor = c.getColumnIndex("floor");
        final int columnSatelliteCount = c.getColumnIndex("satellite_count");

        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimestamp);

            locations[i] = new id.unify.sdk.sensors.datapoints.Location(ts,
                    getDouble(c, columnLatitude),
                    getDouble(c, columnLongitude),
                    getDouble(c, columnAltitude),
                    (float) getDouble(c, columnHorizontalAccuracy),
                    (float) getDouble(c, columnVerticalAccuracy),
                    (float) getDouble(c, columnSpeed),
                    (float) getDouble(c, columnBearing),
                    c.getString(columnFloor),
                    c.getInt(columnSatelliteCount));
            locations[i].setId(dbId);
        }

        return locations;
    }

    private static double getDouble(Cursor c, int column) {
        return c.isNull(column) ? Double.NaN : c.getDouble(column);
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }
}
