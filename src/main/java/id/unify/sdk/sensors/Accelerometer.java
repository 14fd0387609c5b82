/*
 * Wraps the device's default accelerometer. Each reading's timestamp is converted by
 * Utilities.transformTimestamp and each of its three axes is divided by a normalization constant.
 * The result is forwarded as a DataPoint3D to the listener set in AndroidSensor.start.
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEvent;

import id.unify.sdk.common.Constants;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.DataPoint3D;

public class Accelerometer extends AndroidSensor {

    public Accelerometer(Context context) {
        super(context);
    }

    @Override
    public int getSensorEnum() {
        return android.hardware.Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        long correctTimestamp = Utilities.transformTimestamp(sensorEvent.timestamp);

        // The values are cloned so that the divisions below write to a copy rather than to the
        // event's own array.
        float[] values = sensorEvent.values.clone();
        values[0] = values[0] / Constants.ACCELERATION_NORMALIZATION_FACTOR;
        values[1] = values[1] / Constants.ACCELERATION_NORMALIZATION_FACTOR;
        values[2] = values[2] / Constants.ACCELERATION_NORMALIZATION_FACTOR;

        DataPoint3D dataPoint = new DataPoint3D(correctTimestamp, values);
        onNewSensorDataPoint(dataPoint);
    }

    @Override
    public String getName() {
        return "accelerometer";
    }

}
