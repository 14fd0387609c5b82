package id.unify.sdk;

import android.content.Context;

import id.unify.sdk.common.Constants;
import id.unify.sdk.common.Identifier;
import id.unify.sdk.common.Logger;
import id.unify.sdk.triggers.EventDetected;
import id.unify.sdk.triggers.GlowingScreen;
import id.unify.sdk.triggers.Listener;
import id.unify.sdk.triggers.StepDetection;
import id.unify.sdk.triggers.Trigger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Owns the triggers, keyed by their identifiers, and passes listeners on to them. Each config
 * replaces the broadcasts EventDetected monitors.
 */
class TriggerManager implements ClientConfigListener {
    private static final String TAG = TriggerManager.class.getSimpleName();

    private final Map<Identifier, Trigger> triggerMap = new EnumMap<>(Identifier.class);
    private final EventDetected eventDetected;
    private boolean terminated = false;

    TriggerManager(Context context) {
        eventDetected = new EventDetected(context);
        addTrigger(new StepDetection(context, Constants.SENSOR_INTERVAL_50HZ_IN_MICRO));
        addTrigger(new GlowingScreen(context));
        addTrigger(eventDetected);
    }

    private void addTrigger(Trigger trigger) {
        triggerMap.put(trigger.getIdentifier(), trigger);
    }

    /**
     * An identifier no trigger has is logged and skipped.
     */
    void registerListenerToTrigger(Identifier identifier, Listener listener) {
        Trigger trigger = triggerMap.get(identifier);
        if (null == trigger) {
            Logger.safeLog(TAG, "No trigger " + identifier + ", listener " + listener.getIdentifier() + " not registered");
            return;
        }
        trigger.registerListener(listener);
    }

    void unregisterListenerFromTrigger(Identifier identifier, Listener listener) {
        Trigger trigger = triggerMap.get(identifier);
        if (null == trigger) {
            return;
        }
        trigger.removeListener(listener);
    }

    /**
     * monitorEventDetected only adds receivers, so the old ones are ended first. Once terminated,
     * a late config registers nothing.
     */
    @Override
    public synchronized void onNewConfig(ConfigProto.ClientConfig config) {
        if (terminated) {
            return;
        }
        eventDetected.terminate();
        eventDetected.monitorEventDetected(config.getTriggers().getEventDetectedList());
    }

    synchronized void terminate() {
        terminated = true;
        for (Trigger trigger : triggerMap.values()) {
            trigger.terminate();
        }
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.TRIGGER_MANAGER;
    }
}
