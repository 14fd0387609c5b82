/*
 * Adapts the platform step-detector sensor, which needs API 19 as the annotation marks. Each event
 * becomes a single-value data point and is forwarded through the AndroidSensor base under the name
 * step_detector.
 */
package id.unify.sdk.sensors;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import id.unify.sdk.sensors.datapoints.SingleValue;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class StepDetector extends AndroidSensor {
    public StepDetector(Context context) {
        super(context);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The detector fires one event per detected step, and its value is 1.0, so each point
        // marks one step at its timestamp.
        SingleValue singleValue = new SingleValue(event);
        onNewSensorDataPoint(singleValue);
    }

    @Override
    public String getName() {
        return "step_detector";
    }

    @Override
    public int getSensorEnum() {
        return android.hardware.Sensor.TYPE_STEP_DETECTOR;
    }
}
