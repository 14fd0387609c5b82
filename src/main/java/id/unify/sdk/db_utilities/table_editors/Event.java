/*
 * Stores event data points in the events table and rebuilds them from query rows, as the concrete
 * editor that AbstractEditor.write and readFromDB call inside their transactions. writeToDB
 * inserts each event's timestamp, type and data, and readFromCursor turns rows from the cursor's
 * current position into Event objects that keep their row id.
 */
package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;

public class Event extends AbstractEditor {
    private static final String TAG = "Event";
    private final String sensorName = "events";
    private final String[] projection = {"id", "timestamp", "type", "data"};

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public void writeToDB(SQLiteDatabase db, List<DataPoint> events) {
        // One compiled statement is reused for every row, and its bindings are cleared after each
        // insert. It is closed when the batch ends, on error too.
        final SQLiteStatement statement = db.compileStatement(
                "INSERT INTO events(timestamp,type,data) values(?,?,?)");

        try {
            for (DataPoint event : events) {
                // Any other DataPoint type throws ClassCastException here; write catches and
                // reports it, and the transaction is never marked successful, so the whole batch
                // rolls back.
                final id.unify.sdk.sensors.datapoints.Event e = (id.unify.sdk.sensors.datapoints.Event) event;

                // Events with null or empty data are skipped without notice, yet write still logs
                // the full list size.
                if (e.data != null && !e.data.isEmpty()) {
                    statement.bindLong(1, e.timestampMicros);
                    statement.bindString(2, e.type);
                    statement.bindString(3, e.data);
                    statement.executeInsert();
                    statement.clearBindings();
                }
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public DataPoint[] readFromCursor(Cursor c, int count) {
        final id.unify.sdk.sensors.datapoints.Event[] events = new id.unify.sdk.sensors.datapoints.Event[count];
        final int columnId = c.getColumnIndex("id");
        final int columnTimestamp = c.getColumnIndex("timestamp");
        final int columnType = c.getColumnIndex("type");
        final int columnData = c.getColumnIndex("data");

        // Assumes the caller has already positioned the cursor and that at least count rows remain
        // from there.
        for (int i = 0; i < count; ++i, c.moveToNext()) {
            final long dbId = c.getLong(columnId);
            final long ts = c.getLong(columnTimestamp);
            final String type = c.getString(columnType);
            final String data = c.getString(columnData);

            events[i] = new id.unify.sdk.sensors.datapoints.Event(ts, type, data);
            // Keeps the database row id on the rebuilt event.
            events[i].setId(dbId);
        }

        return events;
    }

    @Override
    public String getSensorName() {
        return sensorName;
    }
}
