/*
 * Listens for Android broadcast actions read from a compressed raw resource. Each received
 * broadcast becomes an Event data point whose value is the intent's extras serialized as JSON.
 * Battery-changed broadcasts are handled separately: they emit a level event every time, plus a
 * charging-state event when the charging flag flips. start registers the receiver once and emits a
 * device-metadata event from a background thread; stop unregisters it. Screen-glowing events
 * detected by GlowingScreen are emitted ahead of the generic event.
 */
package id.unify.sdk.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.util.IOUtils;

import id.unify.sdk.R;
import id.unify.sdk.common.DeviceMetadata;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.triggers.GlowingScreen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends BroadcastReceiver implements Sensor {
    private static final String TAG = Event.class.getSimpleName();
    private DataPointListener dataPointListener;
    private Context context;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Starts false, so the first qualifying charging broadcast emits "charge". No "discharge" is
     * emitted until a "charge" has been emitted.
     */
    private AtomicBoolean isCharging = new AtomicBoolean(false);
    private static String BATTERY_EVENT_TYPE_LEVEL = "BATTERY_LEVEL";
    private static String BATTERY_CHARGING = "charge";
    private static String BATTERY_DISCHARGING = "discharge";
    private static String BATTERY_EVENT_TYPE_CHARGING_STATE = "BATTERY_CHARGING_STATE";
    private static String DEVICE_METADATA = "device-metadata";
    /**
     * Built once in the constructor from the event list; if reading that list failed, it holds no
     * actions.
     */
    private final IntentFilter intentFilter;


    public Event(Context context) {
        this.context = context;
        this.intentFilter = new IntentFilter();

        Collection<String> eventList = readEventList(context);
        Log.v(TAG, "Listening to " + eventList.size() + " Android events");
        for (String eventName: eventList) {
            intentFilter.addAction(eventName);
        }
    }

    /**
     * Reads the compressed raw event list resource and returns the non-empty broadcast action names it contains.
     */
    public static Collection<String> readEventList(Context context) {
        List<String> events = new LinkedList<>();
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(R.raw.eventlist);
            // The whole compressed resource is read into memory before being decompressed.
            byte[] data = IOUtils.toByteArray(stream);
            // The raw resource stream is closed here because the variable is reassigned to the
            // in-memory stream below, and the finally block closes only whatever the variable
            // holds last.
            stream.close();
            data = Utilities.decompress(data);

            stream = new ByteArrayInputStream(data);
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }

                // Each line is an event name
                events.add(line);
            }

        } catch (IOException e) {
            Logger.reportException(e, "Error reading EventList");
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // No op
                }
            }
        }

        return events;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.dataPointListener == null) {
            return;
        }

        String action = intent.getAction();

        // Battery broadcasts return early, so they produce neither the generic JSON event nor the
        // screen-glowing check.
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            parseBatteryEvent(intent);
            return;
        }

        String data = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // BadParcelableException can arise while the extras are unparcelled. In that case data
            // stays null and the event is still emitted with a null value.
            try {
                JSONObject jsonObject = new JSONObject();

                for (String key : extras.keySet()) {
                    Object value = extras.get(key);

                    // The catch is per key, so a value that cannot be wrapped is logged and
                    // skipped while the other keys are kept.
                    try {
                        jsonObject.put(key, Utilities.wrapJson(value));

                    } catch (JSONException e) {
                        Logger.safeLog(TAG, "Error wrapping data " + value + " as json object: "+ e);
                    }
                }
                data = jsonObject.toString();

            } catch (BadParcelableException e) {
                Logger.reportException(e, String.format("Can't parse extras from Intent with action %s", intent.getAction()));
            }
        }
        id.unify.sdk.sensors.datapoints.Event dataPoint = new id.unify.sdk.sensors.datapoints.Event(action, data);
        Logger.safeLog(TAG, dataPoint.toString());
        // Any SCREEN_GLOWING event reaches the listener before the broadcast's own event.
        addUnifyIdActionEvents(intent, dataPointListener);
        this.dataPointListener.onNewSensorDataPoint(dataPoint);

    }

    /**
     * Emits at most one event per intent, because the "on" case returns before the "off" check.
     */
    public static void addUnifyIdActionEvents(Intent intent, DataPointListener dataPointListener) {
        if (GlowingScreen.isScreenGlowingOn(intent)) {
            id.unify.sdk.sensors.datapoints.Event dataPoint = new id.unify.sdk.sensors.datapoints.Event("SCREEN_GLOWING", "true");
            dataPointListener.onNewSensorDataPoint(dataPoint);
            return;
        }
        if  (GlowingScreen.isScreenGlowingOff(intent)) {
            id.unify.sdk.sensors.datapoints.Event dataPoint = new id.unify.sdk.sensors.datapoints.Event("SCREEN_GLOWING", "false");
            dataPointListener.onNewSensorDataPoint(dataPoint);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public Map<String, String> getMetadata() {
        return new TreeMap<>();
    }

    @Override
    public synchronized void start(DataPointListener dataPointListener, int rate) {
        this.dataPointListener = dataPointListener;
        if (isRunning()) {
            return;
        }
        this.context.registerReceiver(this, intentFilter);
        isRunning.set(true);
        // Device metadata is emitted once for each transition from stopped to running.
        addDeviceMetadata(context);
        Logger.safeLog(TAG, "Initializing Event, listening for " + intentFilter.countActions() + " events");
    }

    @Override
    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }

        context.unregisterReceiver(this);
        isRunning.set(false);
        Logger.safeLog(TAG, "Unregistering Event");
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void terminate() {
        this.stop();
    }

    @Override
    public String getName() {
        return "events";
    }

    /**
     * Example: status BATTERY_STATUS_CHARGING with plugged 1 while isCharging is false emits
     * "charge" and sets the flag. A later DISCHARGING status with plugged 0 emits "discharge".
     * Other statuses, such as FULL, leave the flag alone. A missing plugged extra reads as -1,
     * which matches neither branch.
     */
    private void parseBatteryEvent(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        if (!this.isCharging.get()
                && status == BatteryManager.BATTERY_STATUS_CHARGING && plugged>0) {
            id.unify.sdk.sensors.datapoints.Event event = new id.unify.sdk.sensors.datapoints.Event(BATTERY_EVENT_TYPE_CHARGING_STATE, BATTERY_CHARGING);
            this.dataPointListener.onNewSensorDataPoint(event);
            this.isCharging.set(true);
        }
        else if (this.isCharging.get()
                && (status == BatteryManager.BATTERY_STATUS_DISCHARGING) && plugged == 0) {
            id.unify.sdk.sensors.datapoints.Event event = new id.unify.sdk.sensors.datapoints.Event(BATTERY_EVENT_TYPE_CHARGING_STATE, BATTERY_DISCHARGING);
            this.dataPointListener.onNewSensorDataPoint(event);
            this.isCharging.set(false);
        }

        // A missing level extra is emitted as the string "-1".
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        id.unify.sdk.sensors.datapoints.Event event = new id.unify.sdk.sensors.datapoints.Event(BATTERY_EVENT_TYPE_LEVEL, String.valueOf(level));
        this.dataPointListener.onNewSensorDataPoint(event);

    }

    private void addDeviceMetadata(final Context context) {
        // Because the metadata is built on another thread, its event may reach the listener after
        // later broadcasts and from a different thread. It uses whatever listener is set when it
        // runs.
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                String metaData = DeviceMetadata.getDeviceMetadataString(context);
                id.unify.sdk.sensors.datapoints.Event dpoint = new id.unify.sdk.sensors.datapoints.Event(DEVICE_METADATA, metaData);
                Event.this.dataPointListener.onNewSensorDataPoint(dpoint);
            }
        });

    }

}
