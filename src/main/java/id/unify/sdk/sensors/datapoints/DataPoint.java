package id.unify.sdk.sensors.datapoints;

/**
 * One sample of a sensor, as stored in a row of the sensor's table. The row id is set only on
 * points read back from the database.
 */
public abstract class DataPoint {
    /**
     * Microseconds, from Utilities.transformTimestamp or Utilities.getCurrentTimestamp.
     */
    public long timestampMicros;
    private long id;

    public DataPoint(long timestampMicros) {
        this.timestampMicros = timestampMicros;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the header line naming the table's columns, row id left out.
     */
    public abstract String getCsvHeader();

    /**
     * Returns this point's values as one CSV line, in the order of {@link #getCsvHeader()}.
     */
    public abstract String toCsvLine();
}
