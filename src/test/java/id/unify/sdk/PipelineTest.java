/*
 * Runs Core end to end under Robolectric: a local BackendServer serves the config, shadow sensors,
 * broadcasts, Wi-Fi, location and Bluetooth feed data in, rows land in per-table
 * SensorDataDatabaseBuffer storage, and the periodic or event-driven upload empties those tables
 * onto the server. start serves the triggers, sets the active network, and builds a SensorManager,
 * a ClientConfigHandler that fetches at once, and a TriggerManager that wraps each listener so the
 * collector manager's stops release collectorsStopped. Work runs on background loopers and the
 * database thread, so tests call rows or waitFor before they assert, and upload periods pass
 * through ShadowSystemClock.advanceBy. tearDown shuts Core down when it was started and stops the
 * server.
 */
package id.unify.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import backend.BackendServer;

import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;

import com.google.protobuf.util.JsonFormat;

import id.unify.sdk.common.Identifier;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.Bluetooth;
import id.unify.sdk.sensors.datapoints.DataPoint3D;
import id.unify.sdk.sensors.datapoints.DataPoint4D;
import id.unify.sdk.sensors.datapoints.SingleValue;
import id.unify.sdk.triggers.Event;
import id.unify.sdk.triggers.Listener;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    private static final ConfigProto.SensorType ACC = ConfigProto.SensorType.ACCELEROMETER;
    private static final ConfigProto.SensorType GYRO = ConfigProto.SensorType.GYROSCOPE;
    /**
     * ANY lets the upload use whatever network is active; wifiRequiredUploadsOnlyOverWifi uses
     * WIFI instead.
     */
    private static final ConfigProto.UploadConfigAction.NetworkType ANY = ConfigProto.UploadConfigAction.NetworkType.ANY;

    private final Application context = RuntimeEnvironment.getApplication();
    private final android.hardware.SensorManager hardware =
            (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The accelerometer and step counter are kept as fields because tests send events to them; the
     * gyroscope is looked up through getDefaultSensor when it is needed.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    /**
     * Counted down only by the listener wrapper in start, when the DATA_COLLECTOR_MANAGER listener
     * gets onTriggerStop; a single stop releases it.
     */
    private final CountDownLatch collectorsStopped = new CountDownLatch(1);
    private BackendServer server;
    private SensorManager sensors;
    private ClientConfigHandler configs;
    private Core core;

    @Before
    public void setUp() throws Exception {
        // As the services do before they start Core.
        Logger.init(context);
        server = SdkTestSupport.startBackend();
        SdkTestSupport.registerClient(context, server, "user-1");
        // SensorManager can only collect from sensors added here; the magnetometer, rotation and
        // step detector sensors are added by the tests that use them.
        shadowOf(hardware).addSensor(accelerometer);
        shadowOf(hardware).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(hardware).addSensor(stepCounter);
        // These cover location and Wi-Fi collection; the Bluetooth and body sensor permissions are
        // granted in their own tests.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    @After
    public void tearDown() {
        // core stays null in tests that never call start, such as changedRateRestartsTheCollector.
        if (null != core) {
            core.shutdown();
        }
        server.stop();
    }

    /**
     * Builds a collection action for one sensor type; tests merge several of these with mergeFrom,
     * which appends the repeated sensor configs, to collect more than one type.
     */
    private static ConfigProto.SensorCollectionAction rates(ConfigProto.SensorType type, int rate) {
        return ConfigProto.SensorCollectionAction.newBuilder().addSensorConfigs(
                ConfigProto.SensorCollectionAction.SensorConfig.newBuilder().setType(type).setRate(rate)).build();
    }

    /**
     * Tests use a period of 0 when they never upload and 60 when they advance the clock by 60 s to
     * fire the upload.
     */
    private static ConfigProto.Triggers.Builder onStart(ConfigProto.SensorCollectionAction sensors, long period,
                                                        ConfigProto.UploadConfigAction.NetworkType network) {
        return ConfigProto.Triggers.newBuilder().setOnStart(ConfigProto.OnStart.newBuilder()
                .setSensorCollectionAction(sensors)
                .setUploadConfigAction(ConfigProto.UploadConfigAction.newBuilder()
                        .setPeriod(period).setNetworkType(network)));
    }

    private static ConfigProto.ClientConfig config(ConfigProto.Triggers.Builder triggers) {
        return ConfigProto.ClientConfig.newBuilder().setTriggers(triggers).build();
    }

    private void serve(ConfigProto.Triggers.Builder triggers) throws Exception {
        server.setConfigJson(JsonFormat.printer().print(config(triggers)));
    }

    /**
     * Starts Core with the given network. The config handler runs at once on this thread, and the
     * collector manager's stops are counted.
     */
    private void start(ConfigProto.Triggers.Builder triggers, NetworkInfo network) throws Exception {
        serve(triggers);
        // A null network leaves the device with no active connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        sensors = new SensorManager(context);
        // Overriding start makes the fetch happen right away, on this thread, so the served config
        // is applied before Core.start returns instead of on a timer.
        configs = new ClientConfigHandler() {
            @Override
            void start(int secondInterval) {
                run();
            }
        };
        TriggerManager triggerManager = new TriggerManager(context) {
            @Override
            void registerListenerToTrigger(Identifier identifier, final Listener listener) {
                super.registerListenerToTrigger(identifier, new Listener() {
                    public void onTriggerStart(Event event) {
                        listener.onTriggerStart(event);
                    }

                    public void onTriggerStop(Event event) {
                        listener.onTriggerStop(event);
                        // Only the collector manager's stop counts, so the latch shows that
                        // collection ended rather than that some other listener was stopped.
                        if (listener.getIdentifier() == Identifier.DATA_COLLECTOR_MANAGER) {
                            collectorsStopped.countDown();
                        }
                    }

                    public Identifier getIdentifier() {
                        return listener.getIdentifier();
                    }
                });
            }
        };
        core = new Core();
        core.start(context, triggerManager, sensors, configs, new NetworkConnectivityMonitor(context));
        // Lets Core finish what it posted to the misc operation thread while it started.
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
    }

    /**
     * Gives a connected network of the given type, which the uploads need.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private boolean running(ConfigProto.SensorType type) {
        // A type with no entry in the map gives null here and a NullPointerException on isRunning.
        return sensors.getSensorMap().get(type).isRunning();
    }

    /**
     * Waits until the looper has run what it was given so far; a looper that has quit is skipped.
     */
    private static void waitFor(Looper looper) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // post returns false once the looper has quit, so there is nothing to wait for; otherwise
        // the latch only runs after all earlier messages.
        if (new Handler(looper).post(latch::countDown)) {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Lets every background looper finish its work, then reads the table.
     */
    private DataPoint[] rows(String table) throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is driven explicitly with ShadowLooper.idleMainLooper in the tests,
            // so it is not waited on here.
            if (looper != Looper.getMainLooper()) {
                waitFor(looper);
            }
        }
        // The database thread is drained last, after every producer has handed its rows over to
        // it.
        waitFor(ThreadManager.getDatabaseOperationThread().getLooper());
        // Reads up to 1000 rows from offset 0 of the named table.
        return new SensorDataDatabaseBuffer(context, table).read(0, 1000, false);
    }

    private int events(String type) throws Exception {
        int count = 0;
        for (DataPoint row : rows("events")) {
            // Counts only the Event rows whose type equals the given string.
            count += type.equals(((id.unify.sdk.sensors.datapoints.Event) row).type) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void accelerometerRowsInGUntilRateZero() throws Exception {
        start(onStart(rates(ACC, 50), 0, ANY), null);
        // The values are in m/s²; 19.62 and 9.81 are stored as 2 and 1, so the rows hold multiples
        // of 9.81, that is of g.
        shadowOf(hardware).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 19.62f, 9.81f}).setTimestamp(1L).build(), accelerometer);

        DataPoint3D row = (DataPoint3D) rows("accelerometer")[0];
        assertEquals(2f, row.values[1], 1e-6);
        assertEquals(1f, row.values[2], 1e-6);

        // Serving rate 0 and running the handler directly must take the accelerometer's listener
        // off the hardware.
        serve(onStart(rates(ACC, 0), 0, ANY));
        configs.run();
        // The collector object held in the sensor map is itself the SensorEventListener registered
        // with the hardware.
        assertFalse(shadowOf(hardware).hasListener((android.hardware.SensorEventListener) sensors.getSensorMap().get(ACC)));
    }

    @Test
    public void changedRateRestartsTheCollector() {
        // There is no Core, server or trigger here: DataCollectorManager gets the configs directly
        // through onNewConfig.
        sensors = new SensorManager(context);
        DataCollectorManager collectors = new DataCollectorManager(context, sensors);
        collectors.onNewConfig(config(onStart(rates(ACC, 50), 0, ANY)));
        // Same sensor, new rate: the collector must now report 100 and still be running.
        collectors.onNewConfig(config(onStart(rates(ACC, 100), 0, ANY)));

        assertEquals(100, collectors.getDataCollectorMap().get(ACC).getCurrentRate());
        assertTrue(running(ACC));
        // No Core was started, so the test terminates both managers itself.
        collectors.terminate();
        sensors.terminate();
    }

    @Test
    public void locationWifiAndBatteryReachTheirTables() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and the network location provider must be on for their collectors to produce rows.
        wifi.setWifiEnabled(true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start(onStart(ConfigProto.SensorCollectionAction.newBuilder()
                .mergeFrom(rates(ConfigProto.SensorType.LOCATION, 1))
                .mergeFrom(rates(ConfigProto.SensorType.WIFI, 1))
                .mergeFrom(rates(ConfigProto.SensorType.EVENTS, 1)).build(),
                0, ANY), null);

        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The sticky battery broadcast with level 80 becomes a BATTERY_LEVEL event; the headset
        // intent's extras are stored as JSON in the event's data.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("levels", new int[]{1, 2}));
        // Delivers the broadcasts queued on the main looper before the Wi-Fi scan result is sent.
        ShadowLooper.idleMainLooper();
        // Last: the receiver asks for the next scan, whose result the main looper would deliver.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("net", "00:11:22:33:44:55", "[WPA2]", -50, 2412)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Each source leaves exactly one row in its own table.
        assertEquals(1, rows("location").length);
        assertEquals(1, rows("wifi").length);
        assertEquals(1, events("BATTERY_LEVEL"));
        // Only the headset rows are checked for their data; the count of such rows is checked just
        // below.
        for (DataPoint row : rows("events")) {
            id.unify.sdk.sensors.datapoints.Event event = (id.unify.sdk.sensors.datapoints.Event) row;
            if (Intent.ACTION_HEADSET_PLUG.equals(event.type)) {
                assertEquals("{\"levels\":[1,2]}", event.data);
            }
        }
        assertEquals(1, events(Intent.ACTION_HEADSET_PLUG));
    }

    @Test
    public void matchingEventAndStepsStartTheirSensors() throws Exception {
        String docked = "id.unify.sdk.test.DOCKED";
        // At start only events are collected, at rate 0; steps turn on the accelerometer at 50,
        // and the DOCKED action with metadata dock=car turns on the gyroscope at 50.
        start(onStart(rates(ConfigProto.SensorType.EVENTS, 0), 0, ANY)
                .setOnStepDetection(rates(ACC, 50))
                .addEventDetected(ConfigProto.EventDetected.newBuilder()
                        .addEventMatchConfig(ConfigProto.EventDetected.EventMatchConfig.newBuilder()
                                .setActionName(docked).putMetadata("dock", "car"))
                        .setSensorCollectionAction(rates(GYRO, 50))), null);

        // The metadata value desk does not match car, so the gyroscope stays off.
        context.sendBroadcast(new Intent(docked).putExtra("dock", "desk"));
        ShadowLooper.idleMainLooper();
        assertFalse(running(GYRO));
        context.sendBroadcast(new Intent(docked).putExtra("dock", "car"));
        ShadowLooper.idleMainLooper();
        assertTrue(running(GYRO));

        // Two step counter readings with rising values; after them the step trigger has started
        // the accelerometer.
        for (int step = 0; step < 2; step++) {
            shadowOf(hardware).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[]{step}).setTimestamp(step).build(), stepCounter);
        }
        assertTrue(running(ACC));
        // The step trigger checks 11 s after the last step, on a real timer.
        ShadowSystemClock.advanceBy(11, TimeUnit.SECONDS);
        // When the step trigger ends, the collector manager is stopped, which turns off both the
        // accelerometer and the gyroscope started by the event.
        assertTrue(collectorsStopped.await(20, TimeUnit.SECONDS));
        assertFalse(running(ACC));
        assertFalse(running(GYRO));
    }

    @Test
    public void periodicUploadEmptiesTheTable() throws Exception {
        // Rate 0 collects no sensor, so only the reported events fill the table; a mobile network
        // allows the ANY upload.
        start(onStart(rates(ACC, 0), 60, ANY), network(ConnectivityManager.TYPE_MOBILE));
        core.reportEvent("tap", "1");
        core.reportEvent("tap", "2");
        // Both reportEvent calls leave a row in the events table before any upload.
        assertEquals(2, rows("events").length);

        // Passing the 60 s period fires the upload on the misc operation thread, and waitFor lets
        // it finish there.
        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());

        assertEquals(0, rows("events").length);
        // The server stored both rows that left the local table.
        assertEquals(2, server.getRows(ClientDataProvider.getClientId(), "events").size());
    }

    @Test
    public void noNetworkKeepsTheRowsUntilItComesBack() throws Exception {
        // A device without Wi-Fi hardware.
        shadowOf(context).removeSystemService(Context.WIFI_SERVICE);
        start(onStart(rates(ACC, 0), 60, ANY), null);
        core.reportEvent("tap", "1");
        // Called only to flush the insert before the clock moves on.
        rows("events");

        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());

        // Without a network the period passes with no upload: the row stays and the server has
        // none.
        assertEquals(1, rows("events").length);
        assertTrue(server.getRows(ClientDataProvider.getClientId(), "events").isEmpty());

        // No period passes: the new network state itself runs the upload.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the receiver's work reach the misc thread before that thread is waited on.
        rows("events");
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
        assertEquals(0, rows("events").length);
        assertEquals(1, server.getRows(ClientDataProvider.getClientId(), "events").size());
    }

    @Test
    public void screenTurningOnUploadsAndOffRestoresTheRates() throws Exception {
        // Same setup as the periodic upload test, but the clock is never advanced here.
        start(onStart(rates(ACC, 0), 60, ANY), network(ConnectivityManager.TYPE_MOBILE));
        core.reportEvent("tap", "1");
        rows("events");

        // Screen on runs the upload by itself, with no period passing.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
        assertEquals(0, rows("events").length);
        assertEquals(1, server.getRows(ClientDataProvider.getClientId(), "events").size());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Screen off stops the collector manager, which counts collectorsStopped down to 0.
        assertEquals(0, collectorsStopped.getCount());
    }

    @Test
    public void stepCounterAndDetectorRowsAreUploaded() throws Exception {
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // The step detector is not added in setUp, so it is added here before Core starts.
        shadowOf(hardware).addSensor(stepDetector);
        start(onStart(ConfigProto.SensorCollectionAction.newBuilder()
                .mergeFrom(rates(ConfigProto.SensorType.STEP_COUNTER, 1))
                .mergeFrom(rates(ConfigProto.SensorType.STEP_DETECTOR, 1)).build(),
                60, ANY), network(ConnectivityManager.TYPE_MOBILE));

        send(stepCounter, 1234f);
        send(stepDetector, 1f);
        // The step counter's value 1234 is stored unchanged as a single value.
        assertEquals(1234f, ((SingleValue) rows("step_counter")[0]).value, 1e-6);
        assertEquals(1, rows("step_detector").length);

        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
        // One period uploads and empties both step tables.
        assertEquals(0, rows("step_counter").length + rows("step_detector").length);
        assertEquals(1, server.getRows(ClientDataProvider.getClientId(), "step_counter").size());
        assertEquals(1, server.getRows(ClientDataProvider.getClientId(), "step_detector").size());
    }

    @Test
    public void wifiRequiredUploadsOnlyOverWifi() throws Exception {
        // WIFI is required while only a mobile network is active, so the first period must leave
        // the row in place.
        start(onStart(rates(ACC, 0), 60, ConfigProto.UploadConfigAction.NetworkType.WIFI),
                network(ConnectivityManager.TYPE_MOBILE));
        core.reportEvent("tap", "1");
        rows("events");
        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
        // The row is still there after the period passed over the mobile network.
        assertEquals(1, rows("events").length);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A connection info with a network id set makes Wi-Fi look connected; after the
        // connectivity broadcast the next period can upload.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        rows("events");
        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());
        assertEquals(0, rows("events").length);
    }

    @Test
    public void refusedUploadKeepsTheRows() throws Exception {
        // Sealed for a key that is not the server's: the server cannot open it.
        byte[] otherKey = new byte[Sodium.crypto_box_publickeybytes()];
        // Only the public half of the new box key pair is kept; the secret buffer is thrown away,
        // so nothing can open the sealed data.
        Sodium.crypto_box_keypair(otherKey, new byte[Sodium.crypto_box_secretkeybytes()]);
        // Stored under the server key preference, so the uploads below are sealed with this key.
        Preferences.getInstance().putBase64EncodedData("id.unify.unifyid.SERVER_PUBLIC_KEY", otherKey);
        // A Wi-Fi network lets the upload be tried; the server cannot open it, and the row stays.
        start(onStart(rates(ACC, 0), 60, ANY), network(ConnectivityManager.TYPE_WIFI));
        core.reportEvent("tap", "1");
        rows("events");

        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        waitFor(ThreadManager.getMiscOperationThread().getLooper());

        assertEquals(1, rows("events").length);
    }

    private void send(Sensor sensor, float... values) {
        // Each event is stamped with the shadow clock's elapsed real time.
        shadowOf(hardware).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    @Test
    public void gyroscopeMagnetometerAndRotationReachTheirTables() throws Exception {
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(hardware).addSensor(magnetometer);
        shadowOf(hardware).addSensor(rotation);
        // Three sensors collected at 50, each with its own table.
        start(onStart(ConfigProto.SensorCollectionAction.newBuilder().mergeFrom(rates(GYRO, 50))
                .mergeFrom(rates(ConfigProto.SensorType.MAGNETOMETER, 50))
                .mergeFrom(rates(ConfigProto.SensorType.ROTATION, 50)).build(), 0, ANY), null);

        send(hardware.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 0.5f, 1.5f, 2.5f);
        send(magnetometer, 20f, -5f, 40f);
        send(rotation, 0.1f, 0.2f, 0.3f, 0.9f);

        // Gyroscope and magnetometer values are stored as sent, with no division by g as for the
        // accelerometer.
        assertEquals(1.5f, ((DataPoint3D) rows("gyroscope")[0]).values[1], 1e-6);
        assertEquals(40f, ((DataPoint3D) rows("magnetometer")[0]).values[2], 1e-6);
        // The four rotation values are stored as x, y, z and w, in that order.
        DataPoint4D row = (DataPoint4D) rows("rotation")[0];
        assertEquals(0.3f, row.z, 1e-6);
        assertEquals(0.9f, row.w, 1e-6);
    }

    @Test
    public void bluetoothScanResultAndTrustedGattDeviceReachTheTable() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        // The device at this address is registered below as connected over GATT, so the collector
        // treats it as a connected device.
        BluetoothDevice trusted = bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(bluetooth).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, trusted);
        start(onStart(rates(ConfigProto.SensorType.BLUETOOTH, 1), 0, ANY), null);

        // A scan hit from a different address, with RSSI -70 and no scan record.
        ScanResult seen = new ScanResult(bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:55"), null, -70,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered scan callback gets the result, so the one the collector registered
            // is sure to see it.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }
        Bluetooth row = (Bluetooth) rows("bluetooth")[0];
        assertEquals("00:11:22:33:44:55", row.deviceMacAddress);
        assertEquals(-70, row.rssi);
        // A device known only from a scan is stored as NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", row.connected);

        // Connected, the device's RSSI is read on the next 1 s tick of the operation queue.
        BluetoothGatt gatt = shadowOf(trusted).getBluetoothGatts().get(0);
        shadowOf(gatt).setRssi(-42);
        UUID service = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(trusted).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Polls for up to 30 × 100 ms, that is 3 s, for the second row, because the RSSI read runs
        // on a background timer.
        for (int wait = 0; wait < 30 && rows("bluetooth").length < 2; wait++) {
            Thread.sleep(100);
        }
        row = (Bluetooth) rows("bluetooth")[1];
        assertEquals("00:11:22:33:44:66", row.deviceMacAddress);
        assertEquals(-42, row.rssi);
        // The discovered service's UUID is stored as its string form in serviceUuids.
        assertEquals(service.toString(), row.serviceUuids);
        assertEquals("CONNECTED", row.connected);

        // A failed read gives no row; a read that throws does not end the polling.
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, -99, BluetoothGatt.GATT_FAILURE);
        shadowOf(trusted).setShouldThrowSecurityExceptions(true);
        // 1.5 s spans at least one 1 s tick while the device throws.
        Thread.sleep(1500);
        shadowOf(trusted).setShouldThrowSecurityExceptions(false);
        int before = rows("bluetooth").length;
        // Up to 3 s more for a new row after the device stops throwing, which shows that polling
        // went on.
        for (int wait = 0; wait < 30 && rows("bluetooth").length == before; wait++) {
            Thread.sleep(100);
        }
        for (DataPoint point : rows("bluetooth")) {
            assertTrue(((Bluetooth) point).rssi != -99);
        }
        assertTrue(rows("bluetooth").length > before);

        // Stopped, the closed connection is polled no more.
        serve(onStart(rates(ConfigProto.SensorType.BLUETOOTH, 0), 0, ANY));
        // Rate 0 stops the Bluetooth collector; 2.5 s, more than two 1 s ticks, then pass with no
        // new row.
        configs.run();
        before = rows("bluetooth").length;
        Thread.sleep(2500);
        assertEquals(before, rows("bluetooth").length);
    }

    @Test
    public void hrmIrEventReachesItsTable() throws Exception {
        // Setting this feature and granting BODY_SENSORS is what lets the HRM_IR collector start.
        shadowOf(context.getPackageManager()).setSystemFeature(SsensorExtension.class.getPackage().getName(), true);
        shadowOf(context).grantPermissions(Manifest.permission.BODY_SENSORS);
        start(onStart(rates(ConfigProto.SensorType.HRM_IR, 25), 0, ANY), null);
        assertTrue(running(ConfigProto.SensorType.HRM_IR));

        ((SsensorEventListener) sensors.getSensorMap().get(ConfigProto.SensorType.HRM_IR)).OnSensorChanged(
                new SsensorEvent(new Ssensor(2, "HRM LED IR"), SystemClock.elapsedRealtimeNanos(), new float[]{812f}));
        // The test calls the collector's listener directly with an IR value of 812, which is
        // stored unchanged in the hrm_ir table.
        assertEquals(812f, ((SingleValue) rows("hrm_ir")[0]).value, 1e-6);
    }
}
