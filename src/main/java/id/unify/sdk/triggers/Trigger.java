package id.unify.sdk.triggers;

import android.util.Log;

import id.unify.sdk.common.Identifiable;
import id.unify.sdk.common.IdentifiableListenerMap;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class for triggers
 */
public abstract class Trigger implements Identifiable {

    private static final String TAG = Trigger.class.getName();

    private IdentifiableListenerMap<Listener> triggerListenerMap;
    /**
     * Package-private so subclasses such as EventDetected can reset the flag without notifying
     * listeners.
     */
    AtomicBoolean isStarted;

    public Trigger() {
        isStarted = new AtomicBoolean(false);
        triggerListenerMap = new IdentifiableListenerMap<>();
    }

    /**
     * Register a listener to be notified when the trigger starts or stops
     */
    public void registerListener(final Listener listener) {
        this.triggerListenerMap.put(listener);
    }

    public void removeListener(final Listener listener) {
        this.triggerListenerMap.remove(listener);
    }

    /**
     * Get the status of trigger
     * @return true if trigger started, otherwise false
     */
    public boolean isStarted() {
        return isStarted.get();
    }

    /**
     * Trigger start is called when there is event occured
     * @param event which might have metadata attached
     */
    public void triggerStart(final Event event) {
        // Only the transition from stopped to started notifies listeners. Repeated starts are
        // dropped along with their event.
        if (!this.isStarted.compareAndSet(false, true)) { return; }

        final Collection<Listener> listeners = triggerListenerMap.toHashMap().values();

        Log.i(TAG, String.format("%s starts", this.getIdentifier().getText()));
        for (final Listener listener : listeners) {
            listener.onTriggerStart(event);
        }
    }

    /**
     * Trigger start is called when there is event occured.
     * No metadata attached
     */
    public void triggerStart() {
        // The event carries only the identifier, so getExtra returns null for it.
        triggerStart(new Event(getIdentifier()));
    }

    /**
     * Trigger stop will be called when event ended
     * @param event which might have metadata attached
     */
    public void triggerStop(final Event event) {
        // A stop without a prior start is ignored, and so are repeated stops.
        if (!this.isStarted.compareAndSet(true, false)) { return; }

        final Collection<Listener> listeners = triggerListenerMap.toHashMap().values();
        Log.i(TAG, String.format("%s stops", this.getIdentifier().getText()));
        for (final Listener listener : listeners) {
            listener.onTriggerStop(event);
        }
    }

    /**
     * Trigger stop will be called when event ended.
     * No metadata attached
     */
    public void triggerStop() {
        triggerStop(new Event(getIdentifier()));
    }

    /**
     * Shutdown trigger
     * Mostly used to terminate system service and unregister it when trigger is done
     * Sensor manager, receiver manager, etc should be implemented here.
     */
    public abstract void terminate();

    /**
     * Return true if sensors are available
     * @return true if sensors for this trigger is available, false if unavailable
     */
    public abstract boolean isAvailable();
}
