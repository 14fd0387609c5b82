/*
 * Adapts the platform rotation-vector sensor to the AndroidSensor base. Each SensorEvent becomes a
 * four-value data point and is forwarded through the base's onNewSensorDataPoint under the name
 * "rotation".
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEvent;

import id.unify.sdk.sensors.datapoints.DataPoint4D;

public class RotationVector extends AndroidSensor {
    public RotationVector(Context context) {
        super(context);
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        DataPoint4D dataPoint4D = new DataPoint4D(sensorEvent);
        this.onNewSensorDataPoint(dataPoint4D);

    }

    @Override
    public int getSensorEnum() {
        return android.hardware.Sensor.TYPE_ROTATION_VECTOR;
    }

    @Override
    public String getName() {
        return "rotation";
    }
}
