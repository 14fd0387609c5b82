/*
 * Connects one sensor to its buffer: start() subscribes this object to the sensor, and each data
 * point the sensor reports is appended to the buffer. rate holds the last accepted start rate and
 * falls back to 0 on stop().
 */
package id.unify.sdk;

import android.support.annotation.VisibleForTesting;

import id.unify.sdk.common.Logger;
import id.unify.sdk.sensors.DataPointListener;
import id.unify.sdk.sensors.Sensor;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.concurrent.atomic.AtomicInteger;

class DataCollector implements DataPointListener {

    private static final String KEY_SAMPLING_PERIOD_US = "samplingPeriodUs";

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) Sensor sensor;
    private SensorDataDatabaseBuffer sensorDataDatabaseBuffer;
    private AtomicInteger rate = new AtomicInteger(0);

    DataCollector(Sensor sensor, SensorDataDatabaseBuffer sensorDataDatabaseBuffer) {
        this.sensor = sensor;
        this.sensorDataDatabaseBuffer = sensorDataDatabaseBuffer;
    }

    SensorDataDatabaseBuffer getCollectorBuffer() {
        return sensorDataDatabaseBuffer;
    }

    boolean isCollecting() {
        return sensor.isRunning();
    }

    void start(int rate) {
        if (rate < 0) {
            // A negative rate or an unpermitted sensor returns without starting and leaves the
            // recorded rate unchanged.
            return;
        }

        if (!sensor.isPermitted()) {
            return;
        }

        sensor.start(this, rate);
        // Set after sensor.start(), so if that call throws, the old rate stays.
        this.rate.set(rate);
    }

    void stop() {
        sensor.stop();
        rate.set(0);
    }

    int getCurrentRate() {
        return rate.get();
    }

    void terminate() {
        Logger.safeLog(sensor.getName(), "Stopping data collection");
        this.stop();
    }

    @Override
    public void onNewSensorDataPoint(DataPoint dataPoint) {
        sensorDataDatabaseBuffer.append(dataPoint);
    }
}
