/*
 * Reads a Samsung sensor-extension sensor of type 2 and forwards the first value of each reading,
 * with a converted timestamp, as a SingleValue data point. If SDK setup fails, the constructor
 * leaves the manager and sensor null, which makes isAvailable false. isAvailable also requires
 * BODY_SENSORS to be declared in the manifest, and isPermitted requires it to be granted. start
 * re-registers only for a higher rate than the current one, and stop resets the rate to zero so
 * the next start registers again.
 */
package id.unify.sdk.sensors;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;

import id.unify.sdk.common.DeviceMetadata;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.SingleValue;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HrmLedIr implements Sensor, SsensorEventListener {
    private Context context;
    private SsensorExtension ssensorExtension;
    private SsensorManager ssensorManager;
    private Ssensor ssensor;

    private DataPointListener dataPointListener;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicInteger sensorRate = new AtomicInteger(0);

    private static final String TAG = HrmLedIr.class.getSimpleName();

    public HrmLedIr(Context context) {
        this.context = context;
        try {
            ssensorExtension = new SsensorExtension();
            ssensorExtension.initialize(context);
            ssensorManager = new SsensorManager(context, ssensorExtension);
            // Type 2 is the same value that OnSensorChanged filters on.
            ssensor = ssensorManager.getDefaultSensor(2);
        } catch (Throwable throwable) {
            Logger.safeLog(TAG, throwable.getMessage());
            Logger.safeLog(TAG, "vendor is not Samsung or device does not support samsung sdk, or SDK version does not match");
            ssensorExtension = null;
            ssensorManager = null;
            ssensor = null;
        }
    }

    private void unregisterSelf() {
        if (ssensorManager == null || ssensor == null) {
            return;
        }
        try {
            // An IllegalArgumentException from unregistering is only logged; isRunning is still
            // cleared below.
            ssensorManager.unregisterListener(this, ssensor);
        } catch (IllegalArgumentException e) {
            Logger.safeLog(TAG, e.toString());
        }

        Logger.safeLog(TAG, "Stopped listening to samsung sensor events");
        // Clearing isRunning here means terminate, which calls only this method, also leaves the
        // sensor marked stopped.
        isRunning.set(false);
    }

    private int getRateInMicroSec() {
        // Same conversion as in AndroidSensor: a rate of 100 events per second gives 1E06 / 100 =
        // 10000 microseconds.
        return (int) (1E06 / sensorRate.get());
    }

    @Override
    public boolean isAvailable() {
        boolean result = false;
        // On KITKAT_WATCH or earlier, result stays false, so the sensor is reported unavailable
        // there whatever the hardware.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.KITKAT_WATCH)) {
            result = Utilities.isPermissionDefinedInManifest(this.context, "android.permission.BODY_SENSORS");
        }
        return result && (ssensorManager != null && ssensor != null);
    }

    @Override
    public boolean isPermitted() {
        boolean result = false;
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.KITKAT_WATCH)) {
            result = Utilities.isPermissionGranted(this.context, Manifest.permission.BODY_SENSORS);
        }
        return result;
    }

    @Override
    public Map<String, String> getMetadata() {
        TreeMap<String, String> metaData = new TreeMap<>();
        if (!this.isAvailable()) return metaData;

        return DeviceMetadata.getSensorMetadata(this.ssensor);
    }

    @Override
    public synchronized void start(DataPointListener dataPointListener, int rate) {
        // Example: while running at 50, start(listener, 25) returns here and keeps both the rate
        // of 50 and the old listener. start(listener, 100) re-registers with a 10000 microsecond
        // period.
        if (rate <= sensorRate.get()) {
            // override rate only if requested rate is higher
            return;
        }

        sensorRate.set(rate);
        this.dataPointListener = dataPointListener;
        // The old registration is removed before registering again at the new period;
        // unregisterSelf also clears isRunning.
        unregisterSelf();
        // When permission is missing, the new rate and listener stay stored but nothing is
        // registered. A later start at the same or a lower rate then returns at the rate check,
        // until stop resets the rate.
        if (!isPermitted()) {
            return;
        }
        ssensorManager.registerListener(this, ssensor, getRateInMicroSec());
        isRunning.set(true);
    }

    @Override
    public synchronized void stop() {
        unregisterSelf();
        isRunning.set(false);
        sensorRate.set(0); // reset sensor rate
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void terminate() {
        // Unlike stop, this keeps sensorRate, so a later start must request a higher rate to
        // register again.
        unregisterSelf();
    }

    @Override
    public void OnSensorChanged(SsensorEvent ssensorEvent) {
        // Events from any other sensor type are ignored.
        if (ssensorEvent.sensor.getType() != 2) {
            return;
        }
        long correctTimestamp = Utilities.transformTimestamp(ssensorEvent.timestamp);
        SingleValue dataPoint = new SingleValue(correctTimestamp, ssensorEvent.values[0]);
        dataPointListener.onNewSensorDataPoint(dataPoint);
    }

    @Override
    public void OnAccuracyChanged(Ssensor ssensor, int accuracy) {
        Logger.safeLog("Android", "onAccuracyChanged " + ssensor.getName() + " new accuracy = " + accuracy);
    }

    @Override
    public String getName() {
        return "hrm_ir";
    }
}
