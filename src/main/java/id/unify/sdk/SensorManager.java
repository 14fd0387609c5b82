package id.unify.sdk;

import android.content.Context;

import com.google.android.gms.location.LocationRequest;

import id.unify.sdk.sensors.Accelerometer;
import id.unify.sdk.sensors.Gyroscope;
import id.unify.sdk.sensors.HrmLedIr;
import id.unify.sdk.sensors.Location;
import id.unify.sdk.sensors.Magnetometer;
import id.unify.sdk.sensors.RotationVector;
import id.unify.sdk.sensors.Sensor;
import id.unify.sdk.sensors.StepCounter;
import id.unify.sdk.sensors.StepDetector;
import id.unify.sdk.sensors.Wifi;
import id.unify.sdk.sensors.ble.BluetoothLe;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Makes one sensor per SensorType that has a sensor class. GRIP has none, so it gets no sensor.
 * Whether a sensor is available is left to the DataCollectorManager.
 */
class SensorManager {

    private final Map<ConfigProto.SensorType, Sensor> sensorMap =
            new EnumMap<>(ConfigProto.SensorType.class);

    SensorManager(Context context) {
        sensorMap.put(ConfigProto.SensorType.EVENTS, new id.unify.sdk.sensors.Event(context));
        sensorMap.put(ConfigProto.SensorType.ACCELEROMETER, new Accelerometer(context));
        sensorMap.put(ConfigProto.SensorType.GYROSCOPE, new Gyroscope(context));
        sensorMap.put(ConfigProto.SensorType.MAGNETOMETER, new Magnetometer(context));
        sensorMap.put(ConfigProto.SensorType.ROTATION, new RotationVector(context));
        sensorMap.put(ConfigProto.SensorType.HRM_IR, new HrmLedIr(context));
        sensorMap.put(ConfigProto.SensorType.BLUETOOTH, new BluetoothLe(context));
        sensorMap.put(ConfigProto.SensorType.LOCATION,
                new Location(context, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        sensorMap.put(ConfigProto.SensorType.WIFI, new Wifi(context));
        sensorMap.put(ConfigProto.SensorType.STEP_COUNTER, new StepCounter(context));
        sensorMap.put(ConfigProto.SensorType.STEP_DETECTOR, new StepDetector(context));
    }

    Map<ConfigProto.SensorType, Sensor> getSensorMap() {
        return Collections.unmodifiableMap(sensorMap);
    }

    void terminate() {
        for (Sensor sensor : sensorMap.values()) {
            sensor.terminate();
        }
    }
}
