package id.unify.sdk.db_utilities.table_editors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import id.unify.sdk._exceptions.NotEnoughRowsInDB;
import id.unify.sdk.common.Logger;
import id.unify.sdk.db_utilities.TableEditor;
import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.DataPoint3D;

import java.util.List;

/**
 * Provides a way of managing the data in a database table.
 */
public abstract class AbstractEditor implements TableEditor {
    private static final String TAG = "AbstractEditor";

    /**
     * Returns a string array representing the column names of the table.
     *
     * @return String array representing the column names of the table.
     */
    public abstract String[] getProjection();

    /**
     * Returns the sensor name that this instance is designed to handle.
     *
     * @return The sensor name used by this instance.
     */
    public abstract String getSensorName();

    /**
     * Writes the give data points into the given {@link SQLiteDatabase}.
     *
     * @param db         {@link SQLiteDatabase} triggering the call.
     * @param dataPoints List of datapoints to be inserted into the database.
     */
    public abstract void writeToDB(SQLiteDatabase db, List<DataPoint> dataPoints);

    /**
     * Reads data points from the given {@link Cursor}.
     *
     * @param cursor   {@link Cursor} pointing to beginning of the data of interest.
     * @param rowCount Total number of rows to be read from the given {@link Cursor}.
     * @return {@link DataPoint} array with given number of rows read from the cursor.
     */
    public abstract DataPoint[] readFromCursor(Cursor cursor, int rowCount);

    /**
     * Adds the datapoints to the given {@link SQLiteDatabase}.
     * Failures are reported and not rethrown.
     *
     * @param db         {@link SQLiteDatabase} triggering the call.
     * @param dataPoints List of datapoints to be added to {@link SQLiteDatabase}.
     */
    @Override
    public void write(SQLiteDatabase db, List<DataPoint> dataPoints) {
        // An empty list returns without opening a transaction.
        if (dataPoints.isEmpty()) return;

        try {
            // Starts the transaction in IMMEDIATE mode rather than the EXCLUSIVE mode used by
            // beginTransaction.
            db.beginTransactionNonExclusive();
            writeToDB(db, dataPoints);
            // Reached only if every insert succeeded. Otherwise endTransaction rolls back the
            // whole batch.
            db.setTransactionSuccessful();
            Logger.safeLog(TAG, "Total " + dataPoints.size() + " data points added to " +
                    getSensorName() + " table.");
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller cannot tell whether the batch was
            // stored.
            Logger.reportException(e, "Failed to add " + getSensorName() + " data to DB.");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads at most {@code maxRows} number of data points from the DB. It returns an
     * empty {@link DataPoint} array if the table is empty, and an empty
     * {@link DataPoint3D} array if {@link #readFromCursor(Cursor, int)} returns null.
     *
     * @param db         Instance of the database to read from.
     * @param startAfter Minimum number of rows required for reading.
     *                   If database contains less number of rows, than this argument,
     *                   an {@link NotEnoughRowsInDB} is thrown.
     * @param maxRows    Maximum number of rows to be read from the database.
     * @param fromEnd    {@code true} to read the last rows of the table, {@code false} to read
     *                   from the beginning.
     * @return An array of {@link DataPoint} instances. The actual data type of the
     * array depends on {@link #readFromCursor(Cursor, int)} implementation.
     * @throws NotEnoughRowsInDB when the non-empty table has fewer than {@code startAfter} rows.
     */
    @Override
    public DataPoint[] readFromDB(final SQLiteDatabase db, int startAfter, int maxRows, final boolean fromEnd)
            throws NotEnoughRowsInDB {
        Cursor c = null;

        try {
            // The count and the rows are read in one transaction, so they come from the same state
            // of the table.
            db.beginTransaction();
            // Without ORDER BY, rows come back in the table's default order.
            c = db.query(getSensorName(), getProjection(), null, null, null, null, null, null);

            if (!c.moveToFirst()) {
                Logger.safeLog(TAG, "DB is empty, no data to readFromDB. Table "
                        + getSensorName() + " is empty.");

                // Marked successful before returning so that endTransaction in finally closes it
                // normally.
                db.setTransactionSuccessful();
                return new DataPoint[0];
            }

            final int rowCount = c.getCount();
            // startAfter is checked only on a non-empty table, and an empty table returns an empty
            // array instead.
            if (rowCount < startAfter) throw new NotEnoughRowsInDB();

            // Position the cursor instead of using a LIMIT clause, so the last rows
            // can be read without reverting the order of the table output.
            final int rowsToRead;
            // For example, with 10 rows, maxRows 4 and fromEnd, the cursor moves to position 6 and
            // reads rows 6 to 9. If maxRows is at least the row count, every row is read from the
            // first.
            if (!fromEnd || maxRows >= rowCount) {
                rowsToRead = Math.min(rowCount, maxRows);
            } else {
                c.moveToPosition(rowCount - maxRows);
                rowsToRead = maxRows;
            }

            final DataPoint[] result = readFromCursor(c, rowsToRead);
            db.setTransactionSuccessful();

            // A null result from readFromCursor is replaced by an empty array.
            return result != null ? result : new DataPoint3D[0];
        } finally {
            // The cursor is closed and the transaction ended even when NotEnoughRowsInDB is
            // thrown.
            if (c != null) c.close();
            db.endTransaction();
        }
    }
}
