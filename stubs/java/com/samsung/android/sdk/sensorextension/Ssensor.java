// Stand-in for a phone maker's sensor extension library (this package): a channel and what the
// device says about it.
package com.samsung.android.sdk.sensorextension;

public class Ssensor {
    private final int type;
    private final String name;

    public Ssensor(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return "stand-in";
    }

    public int getVersion() {
        return 1;
    }

    public float getMaxRange() {
        return 0;
    }

    public float getResolution() {
        return 0;
    }

    public float getPower() {
        return 0;
    }

    public int getMinDelay() {
        return 0;
    }

    public int getFifoMaxEventCount() {
        return 0;
    }
}
