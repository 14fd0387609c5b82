/*
 * Base class for sensors read through Android's SensorManager. Subclasses supply the sensor type
 * and turn each SensorEvent into a DataPoint, which they pass to onNewSensorDataPoint. start
 * stores the rate and listener, then registers with a sampling period derived from the rate. stop
 * and terminate both unregister the listener.
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import id.unify.sdk.common.DeviceMetadata;
import id.unify.sdk.common.Logger;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AndroidSensor implements Sensor, SensorEventListener {


    private SensorManager sensorManager;
    private android.hardware.Sensor sensor;

    private DataPointListener dataPointListener;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicInteger sensorRate = new AtomicInteger(0);

    public AndroidSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // getSensorEnum is called from this constructor before subclass fields are
            // initialized, so implementations must return a constant and not read instance state.
            // If the device lacks that sensor, the field stays null.
            sensor = sensorManager.getDefaultSensor(getSensorEnum());
        }
    }

    public abstract int getSensorEnum();

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
        Logger.safeLog("Android", "onAccuracyChanged " + getName() + " new accuracy = " + accuracy);
    }

    public void onNewSensorDataPoint(DataPoint dataPoint) {
        // Readings that arrive while no listener is set are dropped.
        if (this.dataPointListener == null) {
            return;
        }
        this.dataPointListener.onNewSensorDataPoint(dataPoint);
    }

    private void unregisterSensorEventListener() {
        if (sensorManager == null || sensor == null) {
            return;
        }

        sensorManager.unregisterListener(this, sensor);
    }

    /**
     * Converts a rate in events per second to a period in microseconds: a rate of 50 gives 1E06 /
     * 50 = 20000. A rate of 0 divides to Infinity, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    private int getRateInMicroSec() {
        return (int) (1E06 / sensorRate.get());
    }

    @Override
    public Map<String, String> getMetadata() {
        TreeMap<String, String> metaData = new TreeMap<>();
        // An unavailable sensor yields an empty map instead of passing a null sensor to
        // DeviceMetadata.
        if (!this.isAvailable()) return metaData;

        return DeviceMetadata.getSensorMetadata(this.sensor);
    }

    @Override
    public boolean isAvailable() {
        return (sensorManager != null && sensor != null);
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    @Override
    public synchronized void start(DataPointListener dataPointListener, int rate) {
        sensorRate.set(rate);
        this.dataPointListener = dataPointListener;
        // The sensor manager refuses a second registration, so a running sensor is unregistered
        // first.
        unregisterSensorEventListener();
        sensorManager.registerListener(this, sensor, getRateInMicroSec());
        isRunning.set(true);
    }

    @Override
    public synchronized void stop() {
        unregisterSensorEventListener();
        isRunning.set(false);
        sensorRate.set(0); // reset sensor rate
    }

    @Override
    public void terminate() {
        // Unlike stop, this leaves sensorRate unchanged.
        isRunning.set(false);
        unregisterSensorEventListener();
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }
}
