// Stand-in for a phone maker's sensor extension library (this package): offers the extension's
// one channel, type 2 (HRM LED IR). No hardware stands behind it, so registered listeners get no
// events.
package com.samsung.android.sdk.sensorextension;

import android.content.Context;

public class SsensorManager {
    static final int TYPE_HRM_LED_IR = 2;

    public SsensorManager(Context context, SsensorExtension extension) {
        if (extension == null || !extension.isInitialized()) {
            throw new IllegalStateException("The sensor extension is not initialized");
        }
    }

    /**
     * Null for a type the extension does not offer.
     */
    public Ssensor getDefaultSensor(int type) {
        if (type != TYPE_HRM_LED_IR) {
            return null;
        }
        return new Ssensor(type, "HRM LED IR");
    }

    public boolean registerListener(SsensorEventListener listener, Ssensor sensor, int rateMicros) {
        return listener != null && sensor != null;
    }

    public void unregisterListener(SsensorEventListener listener, Ssensor sensor) {
    }
}
