/*
 * Fixed set of keys for triggers, data collectors, managers and test listeners;
 * IdentifiableListenerMap keys on them so each one is registered only once. Each constant's text
 * equals its own name, and fromString maps text back to a constant.
 */
package id.unify.sdk.common;

/**
 * Different objects able to be uniquely identified
 */
public enum Identifier {

    STEP_DETECTION_TRIGGER("STEP_DETECTION_TRIGGER"),
    ON_LOCK_SCREEN_TRIGGER("ON_LOCK_SCREEN_TRIGGER"),
    SCREEN_GLOWING_TRIGGER("SCREEN_GLOWING_TRIGGER"),
    EVENT_DETECTED_TRIGGER("EVENT_DETECTED_TRIGGER"),

    EVENT_DATA_COLLECTOR("EVENT_DATA_COLLECTOR"),
    ACCELEROMETER_DATA_COLLECTOR("ACCELEROMETER_DATA_COLLECTOR"),
    GYROSCOPE_DATA_COLLECTOR("GYROSCOPE_DATA_COLLECTOR"),
    MAGNETOMETER_DATA_COLLECTOR("MAGNETOMETER_DATA_COLLECTOR"),
    LOCATION_DATA_COLLECTOR("LOCATION_DATA_COLLECTOR"),
    BLUETOOTHLE_DATA_COLLECTOR("BLUETOOTHLE_DATA_COLLECTOR"),
    WIFI_DATA_COLLECTOR("WIFI_DATA_COLLECTOR"),

    ROTATION_DATA_COLLECTOR("ROTATION_DATA_COLLECTOR"),
    GRIP_SENSOR_DATA_COLLECTOR("GRIP_SENSOR_DATA_COLLECTOR"),
    HRM_LED_IR_SENSOR_DATA_COLLECTOR("HRM_LED_IR_SENSOR_DATA_COLLECTOR"),

    DATA_COLLECTOR_MANAGER("DATA_COLLECTOR_MANAGER"),
    TRIGGER_MANAGER("TRIGGER_MANAGER"),
    DATA_UPLOADER("DATA_UPLOADER"),

    TEST_CLIENT_CONFIG_LISTENER("TEST_CLIENT_CONFIG_LISTENER"),
    TEST_TRIGGER_LISTENER("TEST_TRIGGER_LISTENER");

    /**
     * Spelled identically to name(), so getText() and name() agree for every constant.
     */
    private String text;

    Identifier(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Linear scan ignoring case, e.g. "wifi_data_collector" returns WIFI_DATA_COLLECTOR; unknown
     * or null text matches nothing and yields null, so callers must check the result.
     */
    public static Identifier fromString(String text) {
        for (Identifier id : Identifier.values()) {
            if (id.text.equalsIgnoreCase(text)) {
                return id;
            }
        }
        return null;
    }
}
