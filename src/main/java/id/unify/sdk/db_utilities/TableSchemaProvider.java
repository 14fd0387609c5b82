package id.unify.sdk.db_utilities;

import id.unify.sdk._exceptions.NotImplementedException;
import id.unify.sdk.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the CREATE TABLE statement for each table, keyed by table name and then by schema version.
 * Only versions 8 and 9 have entries.
 */
public class TableSchemaProvider {
    /**
     * The outer key is the table name that each statement creates, and the inner key is the schema
     * version.
     */
    private final Map<String, Map<Integer, String>> schemaMap = new HashMap<>();

    public TableSchemaProvider() {
        initSchemaMap();
    }

    /**
     * Throws the same exception for an unknown table and for a version with no entry, so the
     * message does not say which one failed.
     */
    public String getSchema(String sensorName, int version) throws NotImplementedException {
        final Map<Integer, String> tableSchemaMap = schemaMap.get(sensorName);

        if (tableSchemaMap == null) {
            throw new NotImplementedException(String.format("Sensor %s table schema not implemented", sensorName));
        }

        final String schema = tableSchemaMap.get(version);

        if (schema == null) {
            throw new NotImplementedException(String.format("Sensor %s table schema not implemented", sensorName));
        }

        return schema;
    }

    /**
     * Compares the SQL text exactly, so any textual difference counts as a change, even when the
     * resulting tables are the same. It throws if either version is missing.
     */
    public boolean detectSchemaIfChangedBetweenVersions(String sensorName, int oldVersion, int newVersion) throws NotImplementedException {
        final String oldSchema = getSchema(sensorName, oldVersion);
        final String newSchema = getSchema(sensorName, newVersion);

        return (!oldSchema.equals(newSchema));
    }

    /**
     * Each key must equal the table name formatted into its statement and used by the matching
     * editor, such as "events" or "wifi".
     */
    private void initSchemaMap() {
        schemaMap.put(Constants.EVENTS, getEventsTableSchema());
        schemaMap.put(Constants.ACCELEROMETER, getAccelerometerTableSchema());
        schemaMap.put(Constants.GYROSCOPE, getGyroscopeTableSchema());
        schemaMap.put(Constants.MAGNETOMETER, getMagnetometerTableSchema());
        schemaMap.put(Constants.BLUETOOTH, getBluetoothLeTableSchema());
        schemaMap.put(Constants.LOCATION, getLocationTableSchema());
        schemaMap.put(Constants.WIFI, getWifiTableSchema());
        schemaMap.put(Constants.ROTATION, getRotationTableSchema());
        schemaMap.put(Constants.GRIP_SENSOR, getGripSensorDataTableSchema());
        schemaMap.put(Constants.HRM_IR_SENSOR, getHrmIrSensorDataTableSchema());
        schemaMap.put(Constants.STEP_COUNTER, getStepCounterTableSchema());
        schemaMap.put(Constants.STEP_DETECTOR, getStepDetectionTableSchema());
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for step counter table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getStepCounterTableSchema() {
        // Duplicate timestamps are dropped silently by the UNIQUE ... ON CONFLICT IGNORE clause,
        // so a later point with an existing timestamp is not stored.
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "data REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE" +
                ")", Constants.STEP_COUNTER);

        // Mapping both versions to the same string makes detectSchemaIfChangedBetweenVersions
        // return false for 8 to 9. A new version needs an entry here, or getSchema throws.
        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for step detector table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getStepDetectionTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "data REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE" +
                ")", Constants.STEP_DETECTOR);

        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for events table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getEventsTableSchema() {
        // Has no UNIQUE clause, so several events with the same timestamp are all kept.
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "type TEXT," +
                "data TEXT)", Constants.EVENTS);

        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for accelerometer table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getAccelerometerTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        // Rows with an equal timestamp are ignored, and the first one inserted wins.
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "x REAL," +
                "y REAL," +
                "z REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE" +
                ")", Constants.ACCELEROMETER);

        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for gyroscope table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getGyroscopeTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "x REAL," +
                "y REAL," +
                "z REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE)", Constants.GYROSCOPE);
        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for magnetometer table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getMagnetometerTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "x REAL," +
                "y REAL," +
                "z REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE)", Constants.MAGNETOMETER);

        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for grip sensor data table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private  Map<Integer, String> getGripSensorDataTableSchema() {
        // The column is "value" in version 8 and "data" in version 9, so
        // detectSchemaIfChangedBetweenVersions("grip", 8, 9) returns true.
        final Map<Integer, String> schemaMap = new HashMap<>();
        final String setup8 = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "value REAL)", Constants.GRIP_SENSOR);
        schemaMap.put(8, setup8);

        final String setup9 = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "data REAL)", Constants.GRIP_SENSOR);
        schemaMap.put(9, setup9);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for Bluetooth LE table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private  Map<Integer, String> getBluetoothLeTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        // Has no uniqueness constraint, so repeated scans at the same timestamp are all stored.
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "address TEXT," +
                "name TEXT," +
                "rssi INTEGER," +
                "services_uuid TEXT," +
                "advertise_flags INTEGER," +
                "manufacturer_specific_data TEXT," +
                "service_data TEXT," +
                "tx_power_level INTEGER," +
                "appearance TEXT," +
                "connected TEXT)", Constants.BLUETOOTH);

        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for Location table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private  Map<Integer, String> getLocationTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        // Has no uniqueness constraint, so fixes with equal timestamps are all stored.
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "latitude REAL," +
                "longitude REAL," +
                "altitude REAL," +
                "horizontal_accuracy REAL," +
                "vertical_accuracy REAL," +
                "speed REAL," +
                "bearing REAL," +
                "floor TEXT," +
                "satellite_count INTEGER)", Constants.LOCATION);
        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for Wi-Fi table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getWifiTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        // Has no uniqueness constraint. Each network seen in a scan gets its own row, even when
        // the rows share a timestamp.
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "frequency INTEGER," +
                "rssi INTEGER," +
                "mac_address TEXT," +
                "network_name TEXT)", Constants.WIFI);
        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for Rotation table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private Map<Integer, String> getRotationTableSchema() {
        final Map<Integer, String> schemaMap = new HashMap<>();
        // Has four components, unlike the x/y/z tables. Equal timestamps are ignored.
        final String setup = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "x REAL," +
                "y REAL," +
                "z REAL," +
                "w REAL," +
                "UNIQUE (timestamp) ON CONFLICT IGNORE)", Constants.ROTATION);
        schemaMap.put(8, setup);
        schemaMap.put(9, setup);

        return schemaMap;
    }

    /**
     * Returns a map of schema versions and their corresponding setup statements for HRM IR table.
     * Backward incompatible changes must be mapped to the version they were introduced.
     */
    private HashMap<Integer, String> getHrmIrSensorDataTableSchema() {
        final HashMap<Integer, String> schemaMap = new HashMap<>();
        // Renames "value" to "data" in version 9, the same change as the grip table, so the
        // schemas differ between 8 and 9.
        final String setup8 = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "value REAL)", Constants.HRM_IR_SENSOR);
        schemaMap.put(8, setup8);

        final String setup9 = String.format("" +
                "CREATE TABLE %s (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp INTEGER," +
                "data REAL)", Constants.HRM_IR_SENSOR);
        schemaMap.put(9, setup9);

        return schemaMap;
    }
}
