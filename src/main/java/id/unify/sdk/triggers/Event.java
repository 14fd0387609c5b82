/*
 * Carries the identifier of the trigger that fired, plus an optional Bundle of extras. Each typed
 * putExtra creates the Bundle on first use. Each getter returns its default, or null for strings,
 * while no Bundle exists, so an event built without extras reads like one whose keys are all
 * absent. Triggers pass an Event to each listener's start and stop callbacks.
 */
package id.unify.sdk.triggers;

import android.os.Bundle;
import android.support.annotation.Nullable;

import id.unify.sdk.common.Identifier;

public class Event {

    /**
     * The event-detected receiver stores its config index here as an int, so read it with
     * getIntExtra rather than getStringExtra.
     */
    public static final String EVENT_DETECTED_TRIGGER_EXTRA_KEY = "trigger.event_detected.extra.key";

    private Identifier identifier;
    private Bundle bundle;

    private Event() {

    }

    public Event(Identifier triggerIdentifier) {
        this.identifier = triggerIdentifier;
    }

    public Event(Identifier triggerIdentifier, Bundle bundle) {
        this.identifier = triggerIdentifier;
        this.bundle = bundle;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    /**
     * Replaces the whole Bundle, dropping any extras put earlier; passing null returns the event
     * to the no-extras state, and the next typed put creates a fresh Bundle.
     */
    public void putExtra(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getExtra() {
        return this.bundle;
    }

    public void putExtra(String key, String value) {
        // Created lazily so that events without extras never allocate a Bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(key, value);
    }

    @Nullable
    public String getStringExtra(final String key) {
        // Null both when no extras were ever set and when the key is missing.
        if (bundle == null) { return null; }

        return bundle.getString(key);
    }

    public void putExtra(String key, int value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(key, value);
    }

    public int getIntExtra(final String key, final int defaultValue) {
        if (bundle == null) { return defaultValue; }

        // Bundle also returns the default when the key holds a value of another type.
        return bundle.getInt(key, defaultValue);
    }

    public void putExtra(String key, long value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putLong(key, value);
    }

    public long getLongExtra(final String key, final long defaultValue) {
        if (bundle == null) { return defaultValue; }

        return bundle.getLong(key, defaultValue);
    }

    public void putExtra(String key, float value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putFloat(key, value);
    }

    public float getFloatExtra(final String key, final float defaultValue) {
        if (bundle == null) { return defaultValue; }

        return bundle.getFloat(key, defaultValue);
    }

    public void putExtra(String key, boolean value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(key, value);
    }

    public boolean getBooleanExtra(final String key, final boolean defaultValue) {
        if (bundle == null) { return defaultValue; }

        return bundle.getBoolean(key, defaultValue);
    }
}
