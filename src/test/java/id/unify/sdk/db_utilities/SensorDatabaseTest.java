/*
 * Tests SensorDatabase upgrades. Each test first writes a database file of an older version at the
 * path SensorDatabase uses, then opens it through getInstance, which upgrades it to version 9. One
 * test checks that version 8 data survives except in the re-created tables; the other checks that
 * every table exists after starting from version 7.
 */
package id.unify.sdk.db_utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SensorDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only creates the file and sets its version; which tables exist is up to the caller.
     */
    private SQLiteDatabase createOld(int version) {
        final File file = context.getDatabasePath(SensorDatabase.DATABASE_NAME);
        file.getParentFile().mkdirs();
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(version);
        return db;
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // LIMIT 0 returns the column names without any rows.
        try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    @Test
    public void version8DatabaseGetsNewGripAndHrmIrTablesAndKeepsOtherRows() throws Exception {
        final SQLiteDatabase old = createOld(8);
        final TableSchemaProvider schemas = new TableSchemaProvider();
        // Every table is created with its version 8 schema, as an installed version 8 database
        // would have.
        for (String table : SensorDatabase.TABLE_NAMES) old.execSQL(schemas.getSchema(table, 8));
        old.execSQL("INSERT INTO accelerometer(timestamp,x,y,z) VALUES(?,?,?,?)", new Object[]{1, 2, 3, 4});
        // hrm_ir holds a row under the old value column. After the upgrade it is empty and has
        // data instead of value, so it was re-created, while the accelerometer row is still there.
        old.execSQL("INSERT INTO hrm_ir(timestamp,value) VALUES(?,?)", new Object[]{1, 2});
        old.close();

        final SQLiteDatabase db = SensorDatabase.getInstance(context).getWritableDatabase();
        assertEquals(9, db.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "accelerometer"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "hrm_ir"));
        for (String table : new String[]{"grip", "hrm_ir"}) {
            assertTrue(hasColumn(db, table, "data"));
            assertTrue(!hasColumn(db, table, "value"));
        }
    }

    @Test
    public void tablesWithNoSchemaAtTheOldVersionAreCreated() {
        // Version 7 with no tables at all. queryNumEntries fails on a missing table, so reading
        // zero rows from each name shows that every table was created.
        createOld(7).close();
        final SQLiteDatabase db = SensorDatabase.getInstance(context).getWritableDatabase();
        for (String table : SensorDatabase.TABLE_NAMES) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table));
        }
    }
}
