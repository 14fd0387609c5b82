/*
 * Tests SensorDataDatabaseBuffer against a Robolectric database. They check that each data-point
 * type reads back with the same class and CSV line, that an Event with empty data is dropped, how
 * the minimum-row argument of read behaves, and that a newest-first read followed by delete
 * removes exactly those rows. Every test calls waitForAppends after appending and before reading.
 */
package id.unify.sdk;

import android.content.Context;

import id.unify.sdk._exceptions.NotEnoughRowsInDB;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.sensors.datapoints.Bluetooth;
import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.DataPoint3D;
import id.unify.sdk.sensors.datapoints.DataPoint4D;
import id.unify.sdk.sensors.datapoints.Event;
import id.unify.sdk.sensors.datapoints.Location;
import id.unify.sdk.sensors.datapoints.SingleValue;
import id.unify.sdk.sensors.datapoints.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SensorDataDatabaseBufferTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Queues a no-op on the database-operation thread and waits up to 10 seconds for it to run.
     * The reads that follow are meant to come after the appends queued ahead of it. If the thread
     * stalls, the assertion fails rather than hanging the test.
     */
    private static void waitForAppends() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        ThreadManager.runOnDatabaseOperationThread(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Each timestamp ts becomes DataPoint3D(ts, ts, 0, -ts), so every row's values differ. For
     * example, fill("gyroscope", 1, 2) stores two rows with timestamps 1 and 2.
     */
    private SensorDataDatabaseBuffer fill(String table, long... timestamps) throws InterruptedException {
        final SensorDataDatabaseBuffer buffer = new SensorDataDatabaseBuffer(context, table);
        for (long ts : timestamps) buffer.append(new DataPoint3D(ts, ts, 0f, -ts));
        waitForAppends();
        return buffer;
    }

    /**
     * Joins the timestamps with single spaces, for example "1 2", so a whole read can be checked
     * with one string; an empty array gives an empty string.
     */
    private static String timestamps(DataPoint[] points) {
        final StringBuilder sb = new StringBuilder();
        for (DataPoint p : points) sb.append(p.timestampMicros).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void appendedPointsComeBackWithTheirValues() throws Exception {
        final android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(5f);
        final Bluetooth device = new Bluetooth(17);
        device.deviceMacAddress = "00:11:22:33:AA:BB";
        device.rssi = -70;
        device.serviceUuids = "<unknown>";
        device.txPowerLevel = -1;
        device.connected = "CONNECTED";
        // Each case pairs a table name with a point for that table. Some fields carry characters a
        // CSV line must escape, such as the comma in the Wifi name "home, 2".
        final Object[][] cases = {
                {"accelerometer", new DataPoint3D(10, 0.5f, -1f, 9.75f)},
                {"events", new Event(11, "SCREEN", "{\"on\":true}")},
                {"wifi", new Wifi(12, 2412, -60, "aa:bb:cc:dd:ee:ff", "home, 2")},
                {"rotation", new DataPoint4D(13, 0.1f, 0.2f, 0.3f, 0.9f)},
                {"hrm_ir", new SingleValue(14, 1234.5f)},
                {"location", new Location(fix)},
                {"bluetooth", device}};

        for (Object[] c : cases) {
            final DataPoint point = (DataPoint) c[1];
            final SensorDataDatabaseBuffer buffer = new SensorDataDatabaseBuffer(context, (String) c[0]);
            buffer.append(point);
            waitForAppends();
            // A minimum of 1 and a limit of 10 with oldest-first order. Comparing both the class
            // and toCsvLine shows that every field survived the round trip, not just the
            // timestamp.
            final DataPoint[] read = buffer.read(1, 10, false);
            assertEquals(1, read.length);
            assertEquals(point.getClass(), read[0].getClass());
            assertEquals(point.toCsvLine(), read[0].toCsvLine());
        }
    }

    @Test
    public void eventWithEmptyDataIsNotStored() throws Exception {
        final SensorDataDatabaseBuffer buffer = new SensorDataDatabaseBuffer(context, "events");
        // This Event has no explicit timestamp and empty data. Only the one with timestamp 5 comes
        // back, so the empty one was not stored.
        buffer.append(new Event("BATTERY_LEVEL", ""));
        buffer.append(new Event(5, "BATTERY_LEVEL", "80"));
        waitForAppends();
        assertEquals("5", timestamps(buffer.read(0, 10, false)));
    }

    @Test(expected = NotEnoughRowsInDB.class)
    public void readOfFewerRowsThanMinimumThrows() throws Exception {
        // An empty table gives no rows rather than throwing.
        assertEquals(0, new SensorDataDatabaseBuffer(context, "magnetometer").read(5, 10, false).length);
        // Two rows against a minimum of 3 throws NotEnoughRowsInDB, whereas the empty table above
        // returned zero rows under a minimum of 5.
        fill("magnetometer", 1, 2).read(3, 10, false);
    }

    @Test
    public void newestFirstReadsTheNewestRowsAndDeleteRemovesThem() throws Exception {
        // Rows 1 to 5. An oldest-first read with limit 2 gives "1 2", and a newest-first read
        // gives "4 5", still listed in ascending order. Deleting those leaves "1 2 3".
        final SensorDataDatabaseBuffer buffer = fill("gyroscope", 1, 2, 3, 4, 5);
        assertEquals("1 2", timestamps(buffer.read(0, 2, false)));
        final DataPoint[] newest = buffer.read(0, 2, true);
        assertEquals("4 5", timestamps(newest));
        buffer.delete(newest);
        assertEquals("1 2 3", timestamps(buffer.read(0, 10, true)));
    }
}
