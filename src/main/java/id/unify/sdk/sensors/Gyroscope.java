/*
 * Wraps the default gyroscope. It builds the DataPoint3D straight from the SensorEvent, without
 * the timestamp conversion and scaling that Accelerometer applies, before handing it to the
 * listener set in start.
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEvent;

import id.unify.sdk.sensors.datapoints.DataPoint3D;

public class Gyroscope extends AndroidSensor {

    public Gyroscope(Context context) {
        super(context);
    }

    @Override
    public int getSensorEnum() {
        return android.hardware.Sensor.TYPE_GYROSCOPE;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        DataPoint3D dataPoint = new DataPoint3D(sensorEvent);
        onNewSensorDataPoint(dataPoint);
    }

    @Override
    public String getName() {
        return "gyroscope";
    }
}
