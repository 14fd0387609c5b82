/*
 * Reads and writes any table with id, timestamp, x, y and z columns, such as the accelerometer,
 * gyroscope and magnetometer tables defined by TableSchemaProvider. The table name comes from the
 * constructor, so one class serves every such sensor, driven by AbstractEditor's write and
 * readFromDB.
 */
package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.DataPoint3D;

import java.util.List;

public class TriCoordinateData extends AbstractEditor {
    private static final String TAG = "TriCoordinateData";
    private final String sensorName;
    private final String[] projection;

    /**
     * sensorName is both the table name for the query in readFromDB and the insert target, so it
     * must name an existing table.
     */
    public TriCoordinateData(String sensorName) {
        this.sensorName = sensorName;
        this.projection = new String[]{"id", "timestamp", "x", "y", "z"};
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> eventList) {
        // The table name is concatenated into the SQL because placeholders can bind only values,
        // not identifiers.
        final SQLiteStatement statement = db.compileStatement("INSERT INTO "
                + sensorName
                + " (timestamp,x,y,z) values(?,?,?,?)");

        try {
            for (DataPoint event : eventList) {
                // Each point must be a DataPoint3D whose values array has at least three entries.
                final DataPoint3D dp = (DataPoint3D) event;
                statement.bindLong(1, dp.timestampMicros);
                // Floats are bound as text, and the REAL column affinity converts numeric text
                // back, so 9.81f becomes "9.81" and is stored as 9.81.
                statement.bindString(2, Float.toString(dp.values[0]));
                statement.bindString(3, Float.toString(dp.values[1]));
                statement.bindString(4, Float.toString(dp.values[2]));
                // In tables with UNIQUE (timestamp) ON CONFLICT IGNORE, a row whose timestamp is
                // already stored is dropped without an error.
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final DataPoint3D[] events = new DataPoint3D[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnX = c.getColumnIndex("x");
        final int columnY = c.getColumnIndex("y");
        final int columnZ = c.getColumnIndex("z");

        // Reads count rows from the cursor's current position and advances it after each row.
        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimestamp);
            final float x = c.getFloat(columnX);
            final float y = c.getFloat(columnY);
            final float z = c.getFloat(columnZ);

            events[i] = new DataPoint3D(ts, x, y, z);
            events[i].setId(dbId);
        }

        return events;
    }
}
