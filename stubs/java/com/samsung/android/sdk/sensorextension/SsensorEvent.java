// Stand-in for a phone maker's sensor extension library (this package): one reading of a channel.
package com.samsung.android.sdk.sensorextension;

public class SsensorEvent {
    public final Ssensor sensor;
    /** Nanoseconds since boot, as the platform's sensor events. */
    public final long timestamp;
    public final float[] values;

    public SsensorEvent(Ssensor sensor, long timestamp, float[] values) {
        this.sensor = sensor;
        this.timestamp = timestamp;
        this.values = values;
    }
}
