package id.unify.sdk.common.serializer;

import android.support.annotation.Nullable;

import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Iterator;

/**
 * Turns a stream of data points into bytes for one file. The extension returned must match the
 * format that serialize produces.
 */
public abstract class Serializer {

    /**
     * Serializes the give data points.
     *
     * @param dataPoints Iterator over the datapoints to be serialized.
     * @param prepend    {@link String} to be prepended to the serialized data.
     * @return Byte array of the serialized data.
     */
    public abstract byte[] serialize(Iterator<DataPoint> dataPoints, @Nullable String prepend);

    /**
     * Gets the file extension used by the current serializer.
     *
     * @return The file extension used by the current serializer.
     */
    public abstract String getFileExtension();
}
