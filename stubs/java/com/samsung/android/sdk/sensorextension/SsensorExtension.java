// Stand-in for a phone maker's sensor extension library (this package): it works only on a device
// that declares the system feature named after this package, and fails to initialize on any other,
// as the real library does on an ordinary phone.
package com.samsung.android.sdk.sensorextension;

import android.content.Context;

public class SsensorExtension {
    static final String FEATURE =
            SsensorExtension.class.getName().substring(0, SsensorExtension.class.getName().lastIndexOf('.'));

    private boolean initialized;

    public void initialize(Context context) {
        if (!context.getPackageManager().hasSystemFeature(FEATURE)) {
            throw new IllegalStateException("This device does not support the sensor extension");
        }
        initialized = true;
    }

    boolean isInitialized() {
        return initialized;
    }
}
