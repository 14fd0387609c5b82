/*
 * Copies an Android location fix into table fields and turns absent optional values into NaN, so
 * they serialize as empty CSV fields. The value constructor takes every field as given. The
 * timestamp comes from the fix's elapsed-realtime nanoseconds through transformTimestamp, and
 * toCsvLine writes the fields in header order.
 */
package id.unify.sdk.sensors.datapoints;

import android.os.Build;
import android.os.Bundle;

import id.unify.sdk.common.Utilities;
import id.unify.sdk.common.serializer.Csv;

/**
 * A location fix, as stored in the location table. Values the fix does not have are NaN (an
 * empty CSV field), the floor is null, and the satellite count is -1.
 */
public class Location extends DataPoint {
    public double latitude;
    public double longitude;
    public double altitude;
    public float horizontalAccuracy;
    public float verticalAccuracy;
    public float speed;
    public float bearing;
    public String floor;
    public int satelliteCount;

    public Location(android.location.Location location) {
        // transformTimestamp converts the fix's elapsed realtime, not its wall-clock time.
        super(Utilities.transformTimestamp(location.getElapsedRealtimeNanos()));
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.hasAltitude() ? location.getAltitude() : Double.NaN;
        this.horizontalAccuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        // Starts as NaN and is replaced only when the SDK check passes and the fix reports
        // vertical accuracy; getVerticalAccuracyMeters exists only from Android O.
        this.verticalAccuracy = Float.NaN;
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.O) && location.hasVerticalAccuracy()) {
            this.verticalAccuracy = location.getVerticalAccuracyMeters();
        }
        this.speed = location.hasSpeed() ? location.getSpeed() : Float.NaN;
        this.bearing = location.hasBearing() ? location.getBearing() : Float.NaN;
        // Android reports no floor.
        this.floor = null;
        final Bundle extras = location.getExtras();
        // The count comes from the "satellites" extra; a missing bundle and a missing key both
        // give -1.
        this.satelliteCount = extras != null ? extras.getInt("satellites", -1) : -1;
    }

    public Location(long timestampMicros, double latitude, double longitude, double altitude,
                    float horizontalAccuracy, float verticalAccuracy, float speed, float bearing,
                    String floor, int satelliteCount) {
        super(timestampMicros);
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.floor = floor;
        this.satelliteCount = satelliteCount;
    }

    @Override
    public String getCsvHeader() {
        // Keep these names in the same order as the values in toCsvLine.
        return Csv.serialize("timestamp", "latitude", "longitude", "altitude", "horizontal_accuracy",
                "vertical_accuracy", "speed", "bearing", "floor", "satellite_count");
    }

    @Override
    public String toCsvLine() {
        return Csv.serialize(timestampMicros, latitude, longitude, altitude, horizontalAccuracy,
                verticalAccuracy, speed, bearing, floor, satelliteCount);
    }
}
