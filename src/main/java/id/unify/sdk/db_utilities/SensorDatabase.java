package id.unify.sdk.db_utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import id.unify.sdk._exceptions.NotImplementedException;
import id.unify.sdk.common.Logger;

/**
 * The database holding one table per sensor, with the statements of {@link TableSchemaProvider}
 * at {@link #VERSION}. One instance is shared by all buffers of the application.
 */
public class SensorDatabase extends SQLiteOpenHelper {
    private static final String TAG = "SensorDatabase";
    public static final String DATABASE_NAME = "sensor_data.db";
    public static final int VERSION = 9;

    /**
     * Every key of {@link TableSchemaProvider}.
     */
    public static final String[] TABLE_NAMES = {"events", "accelerometer", "gyroscope", "magnetometer",
            "bluetooth", "location", "wifi", "rotation", "grip", "hrm_ir", "step_counter", "step_detector"};

    private static SensorDatabase instance;

    private final Context appContext;
    private final TableSchemaProvider schemaProvider = new TableSchemaProvider();

    private SensorDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, VERSION);
        this.appContext = appContext;
    }

    /**
     * A new instance is made only when the application context changes.
     */
    public static synchronized SensorDatabase getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new SensorDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLE_NAMES) {
            db.execSQL(getSchema(table, VERSION));
        }
    }

    /**
     * Recreates, empty, the tables whose statement changed between the versions and the tables
     * with no statement at the old version. The other tables keep their rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLE_NAMES) {
            boolean changed;
            try {
                changed = schemaProvider.detectSchemaIfChangedBetweenVersions(table, oldVersion, newVersion);
            } catch (NotImplementedException e) {
                changed = true;
            }

            if (changed) {
                Logger.safeLog(TAG, "Recreating table " + table + " for schema version " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + table);
                db.execSQL(getSchema(table, newVersion));
            }
        }
    }

    private String getSchema(String table, int version) {
        try {
            return schemaProvider.getSchema(table, version);
        } catch (NotImplementedException e) {
            // Every table has a statement at VERSION.
            throw new IllegalStateException(e);
        }
    }
}
