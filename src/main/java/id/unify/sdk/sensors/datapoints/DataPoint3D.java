/*
 * Holds a three-axis sample. The sensor-event constructor converts the event time to microseconds
 * and copies the values array; the other constructors store what they are given.
 */
package id.unify.sdk.sensors.datapoints;

import android.hardware.SensorEvent;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * A sample with x, y and z values, as stored in the accelerometer, gyroscope and magnetometer
 * tables.
 */
public class DataPoint3D extends DataPoint {
    public float[] values;

    public DataPoint3D(SensorEvent sensorEvent) {
        // The clone keeps this point from changing if the framework reuses the event's array.
        this(Utilities.transformTimestamp(sensorEvent.timestamp), sensorEvent.values.clone());
    }

    public DataPoint3D(long timestampMicros, float[] values) {
        super(timestampMicros);
        this.values = values;
    }

    public DataPoint3D(long timestampMicros, float x, float y, float z) {
        this(timestampMicros, new float[]{x, y, z});
    }

    @Override
    public String getCsvHeader() {
        return Csv.serialize("timestamp", "x", "y", "z");
    }

    @Override
    public String toCsvLine() {
        // Only the first three entries are written, so values needs at least three.
        return Csv.serialize(timestampMicros, values[0], values[1], values[2]);
    }
}
