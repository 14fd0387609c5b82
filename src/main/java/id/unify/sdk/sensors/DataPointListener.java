/*
 * Callback that sensors invoke with each data point they produce.
 */
package id.unify.sdk.sensors;

import id.unify.sdk.sensors.datapoints.DataPoint;

public interface DataPointListener {
    void onNewSensorDataPoint(DataPoint dataPoint);
}
