package id.unify.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import id.unify.sdk._exceptions.NotEnoughRowsInDB;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.db_utilities.SensorDatabase;
import id.unify.sdk.db_utilities.TableEditor;
import id.unify.sdk.db_utilities.table_editors.Bluetooth;
import id.unify.sdk.db_utilities.table_editors.Event;
import id.unify.sdk.db_utilities.table_editors.Location;
import id.unify.sdk.db_utilities.table_editors.Rotation;
import id.unify.sdk.db_utilities.table_editors.SingleValueData;
import id.unify.sdk.db_utilities.table_editors.TriCoordinateData;
import id.unify.sdk.db_utilities.table_editors.Wifi;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Arrays;
import java.util.Collections;

/**
 * Stores the data points of one sensor in its table. Points are appended on the database thread
 * of {@link ThreadManager}; reads and deletes run on the caller's thread.
 */
class SensorDataDatabaseBuffer {
    /**
     * Row ids deleted per statement, below SQLite's limit of bound parameters.
     */
    private static final int DELETE_BATCH_SIZE = 500;

    private final Context context;
    private final String sensorName;
    private final TableEditor editor;

    /**
     * @param sensorName Table name, as in TableSchemaProvider.
     */
    SensorDataDatabaseBuffer(Context context, String sensorName) {
        this.context = context.getApplicationContext();
        this.sensorName = sensorName;
        this.editor = makeEditor(sensorName);
    }

    private static TableEditor makeEditor(String sensorName) {
        switch (sensorName) {
            case "events":
                return new Event();
            case "wifi":
                return new Wifi();
            case "location":
                return new Location();
            case "bluetooth":
                return new Bluetooth();
            case "rotation":
                return new Rotation();
            case "accelerometer":
            case "gyroscope":
            case "magnetometer":
                return new TriCoordinateData(sensorName);
            case "hrm_ir":
            case "grip":
            case "step_counter":
            case "step_detector":
                return new SingleValueData(sensorName);
            default:
                throw new IllegalArgumentException("No table for sensor " + sensorName);
        }
    }

    String getSensorName() {
        return sensorName;
    }

    private SQLiteDatabase getDatabase() {
        return SensorDatabase.getInstance(context).getWritableDatabase();
    }

    void append(final DataPoint p) {
        ThreadManager.runOnDatabaseOperationThread(new Runnable() {
            @Override
            public void run() {
                editor.write(getDatabase(), Collections.singletonList(p));
            }
        });
    }

    /**
     * Reads at most {@code maxRows} rows, the oldest ones or, with {@code newestFirst}, the newest
     * ones. An empty table gives an empty array.
     *
     * @throws NotEnoughRowsInDB when the table holds fewer than {@code minRows} rows.
     */
    DataPoint[] read(int minRows, int maxRows, boolean newestFirst) throws NotEnoughRowsInDB {
        return editor.readFromDB(getDatabase(), minRows, maxRows, newestFirst);
    }

    /**
     * Deletes the rows the given points were read from.
     */
    void delete(DataPoint[] sent) {
        final SQLiteDatabase db = getDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (int start = 0; start < sent.length; start += DELETE_BATCH_SIZE) {
                final int end = Math.min(sent.length, start + DELETE_BATCH_SIZE);
                final String[] ids = new String[end - start];
                for (int i = start; i < end; i++) {
                    ids[i - start] = Long.toString(sent[i].getId());
                }
                final String[] marks = new String[ids.length];
                Arrays.fill(marks, "?");
                db.delete(sensorName, "id IN (" + TextUtils.join(",", marks) + ")", ids);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
