package id.unify.sdk.common.serializer;

import android.support.annotation.Nullable;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Iterator;

/**
 * Writes data points as CSV text. The static helper builds one quoted, comma-separated row from
 * arbitrary values.
 */
public class Csv extends Serializer {
    /**
     * Serializes the given {@link Object} in CSV format.
     *
     * @param objs {@link Object} to be serialized.
     * @return CSV format {@link String}.
     */
    public static String serialize(Object... objs) {
        // Every field is followed by a comma, and the trailing comma is removed once after the
        // loop.
        final StringBuilder sb = new StringBuilder();
        final DecimalFormat df = Utilities.enUsDecimalFormat.get();

        for (Object o : objs) {
            sb.append(csvSafeString(objectToString(o, df))).append(',');
        }

        // With no arguments the result is "" with no newline. A single field that renders empty,
        // such as one null, also returns "" instead of "\n". Two nulls give ",\n".
        if (objs.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
            if (sb.length() > 0) {
                sb.append('\n');
            } else {
                return "";
            }
        }

        return sb.toString();
    }

    /**
     * Serializes the given {@link Object} into a {@link String}.
     *
     * @param o  {@link Object} to be serialized.
     * @param df DecimalFormat instance.
     * @return Serialized {@link String} of the {@link Object}.
     */
    private static String objectToString(Object o, DecimalFormat df) {
        // Null becomes an empty field.
        if (o == null) {
            return "";
        }

        if (o instanceof Number) {
            Number num = (Number) o;

            // NaN and infinite numbers become empty fields too, so they cannot be told apart from
            // null.
            if (Utilities.isNaNOrInfinity(num)) {
                return "";
            } else {
                // The FieldPosition is only needed by this overload, and the position it records
                // is not used.
                return df.format(o, new StringBuffer(), new FieldPosition(NumberFormat.FRACTION_FIELD)).toString();
            }
        } else {
            return o.toString();
        }

    }

    /**
     * Format the given {@link String} for CSV formatting.
     *
     * @param s {@link String} to be formatted.
     * @return Formatted {@link String}.
     */
    private static String csvSafeString(String s) {
        // Quotes are doubled first, and the field is wrapped only if it contains a comma, quote or
        // newline. For example, a"b becomes "a""b".
        final String toBeEscaped = s.replaceAll("\"", "\"\"");
        final char[] specialChars = {',', '"', '\n'};
        for (char specialChar : specialChars) {
            if (toBeEscaped.indexOf(specialChar) >= 0) {
                return '\"' + toBeEscaped + '"';
            }
        }
        return toBeEscaped;
    }

    @Override
    public byte[] serialize(Iterator<DataPoint> dataPoints, @Nullable String prepend) {
        final StringBuilder sb = new StringBuilder();
        if (prepend != null) {
            sb.append(prepend);
        }

        // The header comes from the first data point only, and every point after it adds just its
        // line. An empty iterator yields only the prepend, or no bytes at all.
        if (dataPoints.hasNext()) {
            DataPoint dp = dataPoints.next();
            sb.append(dp.getCsvHeader()).append(dp.toCsvLine());

            while (dataPoints.hasNext()) {
                sb.append(dataPoints.next().toCsvLine());
            }
        }

        // Encodes with the platform default charset.
        return sb.toString().getBytes();
    }

    @Override
    public String getFileExtension() {
        return ".csv";
    }
}
