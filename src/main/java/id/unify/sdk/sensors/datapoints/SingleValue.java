package id.unify.sdk.sensors.datapoints;

import android.hardware.SensorEvent;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * A sample with one value, as stored in the tables with a data column (hrm_ir, grip, step counter
 * and step detector).
 */
public class SingleValue extends DataPoint {
    public float value;

    public SingleValue(SensorEvent sensorEvent) {
        this(Utilities.transformTimestamp(sensorEvent.timestamp), sensorEvent.values[0]);
    }

    public SingleValue(long timestampMicros, float value) {
        super(timestampMicros);
        this.value = value;
    }

    @Override
    public String getCsvHeader() {
        return Csv.serialize("timestamp", "data");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, value);
    }
}
