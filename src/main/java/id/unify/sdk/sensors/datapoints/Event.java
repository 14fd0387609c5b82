/*
 * Pairs a type string with its data. The two-argument constructor stamps the point with the
 * current time; the other constructor keeps the time it is given.
 */
package id.unify.sdk.sensors.datapoints;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * An event of a type with its data, as stored in the events table.
 */
public class Event extends DataPoint {
    public String type;
    public String data;

    public Event(String type, String data) {
        // The timestamp is taken when the object is built, so a point built later records that
        // later time.
        this(Utilities.getCurrentTimestamp(), type, data);
    }

    public Event(long timestampMicros, String type, String data) {
        super(timestampMicros);
        this.type = type;
        this.data = data;
    }

    @Override
    public String getCsvHeader() {
        return Csv.serialize("timestamp", "type", "data");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, type, data);
    }
}
