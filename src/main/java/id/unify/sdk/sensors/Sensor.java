package id.unify.sdk.sensors;

import java.util.Map;

/**
 * Represents a general (sampling) sensor.
 * Contains default control methods and getters for the sensor
 *
 */
public interface Sensor {

    /**
     * Determine whether the required sensors (hardware, permissions, services installed) are available for this sensor to run
     *
     * @return true if sensor availability requirements are satisfied
     */
    boolean isAvailable();

    /**
     * Determine whether the access to sensor is permitted by the user by granting permissions
     *
     * @return true if all user permissions are granted
     */
    boolean isPermitted();


    /**
     * Fetches all the sensor's metadata
     *
     * @return metadata of the sensor
     */
    Map<String, String> getMetadata();

    /**
     * Starts sensor and assigns a data point listener, and sets sampling delay
     *
     * @param dataPointListener receiver of new data points from sensor
     * @param rate              sampling delay
     */
    void start(DataPointListener dataPointListener, int rate);

    /**
     * Stops sensor
     */
    void stop();

    /**
     * Return true if sensor is running
     *
     * @return state of sensor running
     */
    boolean isRunning();

    /**
     * Terminate the sensor and release all resources
     */
    void terminate();

    /**
     * @return sensor name
     */
    String getName();


}
