package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.DataPoint4D;

import java.util.List;

/**
 * Stores and reads rows of the rotation table.
 */
public class Rotation extends AbstractEditor {
    private static final String TAG = "Rotation";
    private final String sensorName = "rotation";
    private final String[] projection = {"id", "timestamp", "x", "y", "z", "w"};

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> eventList) {
        final SQLiteStatement statement = db.compileStatement(
                "INSERT INTO rotation(timestamp,x,y,z,w) values(?,?,?,?,?)");

        try {
            for (DataPoint event : eventList) {
                final DataPoint4D dp = (DataPoint4D) event;
                statement.bindLong(1, dp.timestampMicros);
                statement.bindDouble(2, dp.x);
                statement.bindDouble(3, dp.y);
                statement.bindDouble(4, dp.z);
                statement.bindDouble(5, dp.w);
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final DataPoint4D[] events = new DataPoint4D[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnX = c.getColumnIndex("x");
        final int columnY = c.getColumnIndex("y");
        final int columnZ = c.getColumnIndex("z");
        final int columnW = c.getColumnIndex("w");

        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimestamp);
            final float x = c.getFloat(columnX);
            final float y = c.getFloat(columnY);
            final float z = c.getFloat(columnZ);
            // SQLite stores NaN as NULL, so a missing w comes back as NaN.
            final float w = c.isNull(columnW) ? Float.NaN : c.getFloat(columnW);

            events[i] = new DataPoint4D(ts, x, y, z, w);
            events[i].setId(dbId);
        }

        return events;
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }
}
