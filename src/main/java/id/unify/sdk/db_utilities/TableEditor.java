package id.unify.sdk.db_utilities;

import android.database.sqlite.SQLiteDatabase;

import id.unify.sdk._exceptions.NotEnoughRowsInDB;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.List;

/**
 * Writes data points into one table and reads them back.
 */
public interface TableEditor {
    /**
     * Stores the given data points in the table.
     *
     * @param db         Database holding the table.
     * @param dataPoints Data points to be stored.
     */
    void write(SQLiteDatabase db, List<DataPoint> dataPoints);

    /**
     * Reads at most {@code maxRows} data points, with their row ids, from the table.
     *
     * @param db         Database holding the table.
     * @param startAfter Minimum number of rows the table must hold.
     * @param maxRows    Maximum number of rows to be read.
     * @param fromEnd    {@code true} to read the last rows of the table.
     * @return The data points read.
     * @throws NotEnoughRowsInDB when the table holds fewer than {@code startAfter} rows.
     */
    DataPoint[] readFromDB(SQLiteDatabase db, int startAfter, int maxRows, boolean fromEnd)
            throws NotEnoughRowsInDB;
}
