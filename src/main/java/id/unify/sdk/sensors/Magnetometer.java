/*
 * Adapts the platform magnetic-field sensor to the AndroidSensor base, which delivers each event
 * here. Each event becomes a three-axis data point and is forwarded through onNewSensorDataPoint
 * under the name "magnetometer".
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEvent;

import id.unify.sdk.sensors.datapoints.DataPoint3D;

public class Magnetometer extends AndroidSensor {
    public Magnetometer(Context context) {
        super(context);
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        DataPoint3D dataPoint3D = new DataPoint3D(sensorEvent);
        onNewSensorDataPoint(dataPoint3D);
    }


    @Override
    public int getSensorEnum() {
        return android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
    }

    @Override
    public String getName() {
        return "magnetometer";
    }
}
