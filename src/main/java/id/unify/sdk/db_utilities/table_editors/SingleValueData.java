/*
 * Stores and loads one-value samples for a table chosen at construction. writeToDB inserts each
 * SingleValue's timestamp and value through one compiled statement reused for every row.
 * readFromCursor turns consecutive cursor rows back into SingleValue points that carry their row
 * ids.
 */
package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.SingleValue;

import java.util.List;

/**
 * Editor shared by tables with one data column, such as hrm_ir. The table name is concatenated
 * into the SQL unchanged.
 */
public class SingleValueData extends AbstractEditor {
    private static final String TAG = "SingleValueData";
    private final String sensorName;
    /**
     * Returned by getProjection; readFromCursor finds each column by name, so it does not depend
     * on this order.
     */
    private final String[] projection;

    public SingleValueData(String sensorName) {
        this.sensorName = sensorName;
        this.projection = new String[]{"id", "timestamp", "data"};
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
        // Only timestamp and data are bound; the id column gets no value from this insert.
        final SQLiteStatement statement = db.compileStatement("INSERT INTO "
                + sensorName
                + " (timestamp,data) values(?,?)");

        try {
            for (DataPoint event : eventList) {
                // Every element must be a SingleValue, or the cast throws.
                final SingleValue dp = (SingleValue) event;
                statement.bindLong(1, dp.timestampMicros);
                statement.bindDouble(2, dp.value);
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            // The finally block releases the statement even when an insert throws partway through
            // the list.
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final SingleValue[] events = new SingleValue[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnData = c.getColumnIndex("data");

        // Reading starts at the cursor's current row and advances once per point, so the cursor
        // must already sit on the first row and hold at least count rows from there.
        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimestamp);
            final float data = c.getFloat(columnData);

            events[i] = new SingleValue(ts, data);
            events[i].setId(dbId);
        }

        return events;
    }
}
