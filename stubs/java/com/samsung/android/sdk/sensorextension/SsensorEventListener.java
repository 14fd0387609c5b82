// Stand-in for a phone maker's sensor extension library (this package): receives extension events.
package com.samsung.android.sdk.sensorextension;

public interface SsensorEventListener {
    void OnSensorChanged(SsensorEvent event);

    void OnAccuracyChanged(Ssensor sensor, int accuracy);
}
