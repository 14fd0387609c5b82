package id.unify.sdk.triggers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import id.unify.sdk.common.Identifier;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Class that checks if a step is detected using SensorManager and TYPE_STEP_COUNTER.
 *
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class StepDetection extends Trigger implements SensorEventListener {

    private static final String TAG = StepDetection.class.getSimpleName();

    /*
     * Stop once the last step event is more than 10000(10s) in the past
     */
    private final long marginMs = 10000;

    /**
     * The delay is longer than marginMs so a check finds the last step old enough. Example: a step
     * at t=0 is checked at t=11000, and 11000 > 0+10000 stops the trigger.
     */
    private final long delayMs = 11000;
    private SensorManager sensorManager;
    private Sensor        stepCounterSensor;
    private Boolean firstValue = true;

    private long  lastTimestamp = 0;

    private Timer timer;


    /**
     * No sensor is bound here, so isAvailable is false and the trigger never fires.
     */
    public StepDetection() {
        timer = new Timer();
    }

    /*
    * @param  context of the application
    * @param  samplingPeriod the time, in microseconds, between successive sensor samples
    */
    public StepDetection(final Context context, final int samplingPeriod) {
        this.timer = new Timer();

        initStepDetectionSensor(context);

        // Without a step counter, no listener is registered and isAvailable reports false.
        if(this.stepCounterSensor == null)
        {
            return;
        }

        this.sensorManager.registerListener(this,
                this.stepCounterSensor,
                samplingPeriod);
    }

    private void initStepDetectionSensor(final Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if(this.sensorManager == null)
        {
            return;
        }

        this.stepCounterSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // always ignore the first value, it's not reliable
        if (firstValue) {
            firstValue = false;
            return;
        }

        // Wall-clock time, compared against the same clock in checkIfShouldStop.
        lastTimestamp = System.currentTimeMillis();

        if (!isStarted()) {
            stepStart();
        }

        // Every step schedules its own check, and earlier checks are not cancelled. They run, see
        // a newer lastTimestamp, and do nothing.
        scheduleCheckIfShouldStop(delayMs);
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.STEP_DETECTION_TRIGGER;
    }

    /**
     * Return true if sensors are available
     * @return true if sensors for this trigger is available, false if unavailable
     */
    @Override
    public boolean isAvailable() {
        return this.sensorManager != null && this.stepCounterSensor != null;
    }

    @Override
    public void terminate() {
        // Cancelling is one-way: a cancelled Timer rejects new schedules, so this instance cannot
        // be reused after terminate.
        timer.cancel();
        if (sensorManager == null || stepCounterSensor == null) { return; }
        this.sensorManager.unregisterListener(this, stepCounterSensor);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void scheduleCheckIfShouldStop(long delayMs) {
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // Runs on the Timer thread, so any stop listeners are called from that thread
                // rather than the sensor callback.
                checkIfShouldStop();
            }
        }, delayMs);
    }

    private synchronized void checkIfShouldStop() {
        // A check left over after an external stop must not stop the trigger again.
        if (!isStarted()) {
            return;
        }

        long millisNow = System.currentTimeMillis();

        // Strictly greater: a step exactly marginMs ago keeps the trigger running.
        if (millisNow > (lastTimestamp + marginMs)) {
            Log.i(TAG, "Last step was " + ((millisNow - lastTimestamp) / 1000.0)+ " seconds ago, stopping.");
            stepStop();
        }
    }

    /*
     * StepStart is sent once a step is detected
     */
    private void stepStart() {
        triggerStart();
    }


    /*
     * We consider stepStop is true if there is a margin of 10 seconds between now and the last step event
     */
    private void stepStop() {
        triggerStop();
    }
}
