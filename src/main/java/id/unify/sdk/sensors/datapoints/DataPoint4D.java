package id.unify.sdk.sensors.datapoints;

import android.hardware.SensorEvent;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * A rotation vector sample, as stored in the rotation table.
 */
public class DataPoint4D extends DataPoint {
    public float x;
    public float y;
    public float z;
    public float w;

    public DataPoint4D(SensorEvent sensorEvent) {
        super(Utilities.transformTimestamp(sensorEvent.timestamp));
        this.x = sensorEvent.values[0];
        this.y = sensorEvent.values[1];
        this.z = sensorEvent.values[2];
        // The scalar component is optional in the rotation vector's values; NaN becomes an empty
        // CSV field.
        this.w = sensorEvent.values.length > 3 ? sensorEvent.values[3] : Float.NaN;
    }

    public DataPoint4D(long timestampMicros, float x, float y, float z, float w) {
        super(timestampMicros);
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    @Override
    public String getCsvHeader() {
        return Csv.serialize("timestamp", "x", "y", "z", "w");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, x, y, z, w);
    }
}
