/*
 * Registers one runtime receiver per configured event entry, each tagged with its position in the
 * list. It keeps the receivers so that terminate can unregister them. A matching broadcast reaches
 * triggerStart, which notifies listeners and then clears the started flag, so every match reports
 * a fresh start and no stop ever follows.
 */
package id.unify.sdk.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;

import id.unify.sdk.ConfigProto;
import id.unify.sdk.common.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Check if a specific event is detected
 * An event is detected only with BroadcastReceiver
 * The BroadcastReceiver is initiated directly on this class, not from manifest
 */
public class EventDetected extends Trigger {

    private Context context;
    /**
     * Filled by monitorEventDetected and emptied by terminate.
     */
    private List<BroadcastReceiver> broadcastReceivers = new ArrayList<>();

    private EventDetected() {

    }

    public EventDetected(Context context) {
        this.context = context;
    }

    public void monitorEventDetected(List<ConfigProto.EventDetected> eventDetectedList) {
        // The index becomes the receiver id sent in the event extra; for example, the second
        // config entry is reported as 1.
        for (int i = 0; i < eventDetectedList.size(); i++) {
            EventDetectedBroadcastReceiver eventDetectedBroadcastReceiver =
                    new EventDetectedBroadcastReceiver(i, eventDetectedList.get(i), EventDetected.this);
            context.registerReceiver(eventDetectedBroadcastReceiver, eventDetectedBroadcastReceiver.getIntentFilter());
            broadcastReceivers.add(eventDetectedBroadcastReceiver);

        }
    }

    @Override
    public void triggerStart(Event event) {
        super.triggerStart(event);
        // Resetting right after notifying means the next match passes the compare-and-set guard
        // again.
        isStarted.set(false);
    }

    @Override
    public void terminate() {
        for (BroadcastReceiver broadcastReceiver:broadcastReceivers)
        {
            context.unregisterReceiver(broadcastReceiver);
        }

        // Clearing keeps a second terminate from unregistering the same receivers again, which
        // Android rejects with an exception.
        broadcastReceivers.clear();
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.EVENT_DETECTED_TRIGGER;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
