package id.unify.sdk.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.sdk.sensorextension.Ssensor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers that turn device, build and sensor details into sorted maps and JSON.
 */
abstract public class DeviceMetadata {

    protected static final String TAG = DeviceMetadata.class.getSimpleName();

    // all primitive types (+1)
    private static boolean isPrimitiveTypeOrString(Class c) {

        // Tests the declared class exactly. Boxed types such as Integer are not listed, so they do
        // not count as primitive.
        return c == String.class ||
                c == boolean.class ||
                c == byte.class ||
                c == char.class ||
                c == short.class ||
                c == int.class ||
                c == long.class ||
                c == float.class ||
                c == double.class;
    }

    /**
     * Copies over all public static fields from a class into a map
     * @param cl Class
     * @return Mapping of the public static fields from the class
     */
    public static Map<String, Object> staticClassToMap(Class cl) {
        // A null object selects static fields only. The fresh identity map starts cycle tracking
        // from scratch.
        return objectToMap(null, cl, new IdentityHashMap<Object, Object>());
    }

    /**
     * Creates a mapping of all the public, non-null fields for a given object
     * @param obj Object to map
     * @param cl Class of the object
     * @param map IdentityHashMap which prevents an infinite loop when calling objectToMap on a circular object
     * @return A map representing all the public fields for the given object
     */
    public static Map<String, Object> objectToMap(Object obj, Class cl, IdentityHashMap<Object, Object> map) {
        // TreeMap keeps the keys sorted, so the JSON field order is stable.
        Map<String, Object> data = new TreeMap<String, Object>();

        // prevents a loop if two objects point to each other
        if (map.containsKey(obj))
            return data;

        // Recorded before the fields are visited, so a field that points back here stops at the
        // check above. In the static case the key is null.
        map.put(obj, obj);

        for (Field field : cl.getFields()) {
            final int modifiers = field.getModifiers();

            // only get static fields if obj is null; else get non-static fields
            if (!(Modifier.isStatic(modifiers) && obj == null
                            || !Modifier.isStatic(modifiers) && obj != null))
                continue;

            Object field_obj;
            try {
                // getFields() returns public fields only, including inherited ones.
                field.setAccessible(true);
                field_obj = field.get(obj);
                // A field whose value is null gets no key at all, rather than a null entry.
                if (field_obj == null)
                    continue;
            } catch (IllegalAccessException e) {
                // An unreadable field is logged at verbose level and left out. It does not abort
                // the whole map.
                Log.v(TAG, "Error accessing field: " + field);
                continue;
            }

            if (isPrimitiveTypeOrString(field.getType())) {
                data.put(field.getName(), field_obj);
                continue;
            }

            if (field.getType().isArray()) {
                // Builds a new Object[] of the same length. Null elements stay null at their
                // index.
                Object array = Array.newInstance(
                        Object.class, Array.getLength(field_obj));
                for (int i = 0; i < Array.getLength(field_obj); i++) {
                    Object element = Array.get(field_obj, i);
                    if (element == null) continue;
                    if (isPrimitiveTypeOrString(element.getClass())) {
                        Array.set(array, i, element);
                    } else {
                        Array.set(array, i,
                                objectToMap(element, element.getClass(), map));
                    }
                }
                data.put(field.getName(), array);
            } else {
                // Recurses using the value's runtime class, so public fields of subclasses are
                // included.
                Map<String, Object> recursiveData = objectToMap(field_obj, field_obj.getClass(), map);
                data.put(field.getName(), recursiveData);
            }
        }

        return data;
    }

    /**
     * The Device Metadata consists of the Android Build, the client version and a list of all available sensors
     * @param activity The current context
     * @return The device metadata as a map
     */
    public static Map<String, Object> getDeviceMetadata(Context activity) {

        Map<String, Object> map = new TreeMap<String, Object>();

        // Reads the public static fields of android.os.Build, so the keys are the Build field
        // names.
        map.put("androidBuild", staticClassToMap(android.os.Build.class));

        // Fixed client identifier string, sent as-is with every metadata map.
        map.put("client", "Android SDK 0.1.11-1901-cfb1e8e-cfb1e8ecccd9bd62954d0dff1e36fb6e284161d5");

        map.put("sensors", getAllSensorMetadata(activity));

        return map;
    }

    /**
     * Returns the Device Metadata as a JSON string
     * @param activity The current context
     * @return The Device Metadata as a JSON string
     */

    public static String getDeviceMetadataString(Context activity) {
        return mapToJsonString(getDeviceMetadata(activity));
    }

    /**
     * Returns a list of metadata for all sensors known to the SensorManager
     * @param activity The current context
     * @return A list of sensor metadata collected from the android OS
     */
    public static List<Map<String, String>> getAllSensorMetadata(Context activity) {

        List<Map<String, String>> list = new LinkedList<Map<String, String>>();

        // If the sensor service is unavailable, the result is an empty list, not null.
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                list.add(getSensorMetadata(sensor));
            }
        }

        return list;
    }

    /**
     * Returns the metadata of sensors as an object
     */
    public static Map<String, String> getSensorMetadata(Sensor sensor) {
        // Returns null for a null sensor. getSensorMetadataString then produces the JSON literal
        // null.
        if (sensor == null) {
            return null;
        }

        // Every numeric value below goes through this one formatter, so all numbers in the map
        // share its format.
        DecimalFormat format = Utilities.enUsDecimalFormat.get();

        Map<String, String> sensorMetadata = new TreeMap<>();

        // Keys guarded by Android version are absent on older versions, not set to null. Consumers
        // must allow missing keys.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.LOLLIPOP)) {
            sensorMetadata.put("reportingMode", format.format(sensor.getReportingMode()));
        }

        sensorMetadata.put("name", sensor.getName());
        sensorMetadata.put("vendor", sensor.getVendor());
        sensorMetadata.put("type", format.format(sensor.getType()));
        sensorMetadata.put("version", format.format(sensor.getVersion()));
        sensorMetadata.put("maximumRange", format.format(sensor.getMaximumRange()));
        sensorMetadata.put("resolution", format.format(sensor.getResolution()));
        sensorMetadata.put("power", format.format(sensor.getPower()));
        sensorMetadata.put("minDelay", format.format(sensor.getMinDelay()));

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.KITKAT)) {
            sensorMetadata.put("fifoReservedEventCount", format.format(sensor.getFifoReservedEventCount()));
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.KITKAT)) {
            sensorMetadata.put("fifoMaxEventCount", format.format(sensor.getFifoMaxEventCount()));
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.KITKAT_WATCH)) {
            sensorMetadata.put("stringType", sensor.getStringType());
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.N)) {
            sensorMetadata.put("id", format.format(sensor.getId()));
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.LOLLIPOP)) {
            sensorMetadata.put("maxDelay", format.format(sensor.getMaxDelay()));
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.LOLLIPOP)) {
            sensorMetadata.put("wakeUpSensor", Boolean.toString(sensor.isWakeUpSensor()));
        }

        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.N)) {
            sensorMetadata.put("dynamicSensor", Boolean.toString(sensor.isDynamicSensor()));
            sensorMetadata.put("additionalInfoSupported", Boolean.toString(sensor.isAdditionalInfoSupported()));
        }

        return sensorMetadata;
    }

    /**
     * Returns the Metadata of sensors from Samsung's Sensor Extension API as an object
     */
    public static Map<String, String> getSensorMetadata(Ssensor sensor) {
        if (sensor == null) {
            return null;
        }

        Map<String, String> sensorMetadata = new TreeMap<>();
        sensorMetadata.put("name", sensor.getName());
        sensorMetadata.put("vendor", sensor.getVendor());
        sensorMetadata.put("type", Integer.toString(sensor.getType()));
        sensorMetadata.put("version", Integer.toString(sensor.getVersion()));
        sensorMetadata.put("maximumRange", Float.toString(sensor.getMaxRange()));
        sensorMetadata.put("resolution", Float.toString(sensor.getResolution()));
        sensorMetadata.put("power", Float.toString(sensor.getPower()));
        sensorMetadata.put("minDelay", Integer.toString(sensor.getMinDelay()));
        sensorMetadata.put("fifoMaxEventCount", Integer.toString(sensor.getFifoMaxEventCount()));

        return sensorMetadata;
    }

    public static String mapToJsonString(Map map) {
        // Gson's default output is compact. Stripping raw newlines keeps the result on one line.
        // Newlines inside string values are already escaped by Gson and are left alone.
        return new Gson().toJson(map).replace("\n", "");
    }

    public static String getSensorMetadataString(Sensor sensor) { return mapToJsonString(getSensorMetadata(sensor)); }
}
