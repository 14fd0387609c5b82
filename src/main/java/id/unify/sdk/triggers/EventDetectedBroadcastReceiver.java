package id.unify.sdk.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import id.unify.sdk.ConfigProto;

import java.util.Map;

/**
 * Handles one EventDetected config entry. The id is that entry's index and is sent back as an int
 * extra.
 */
class EventDetectedBroadcastReceiver extends BroadcastReceiver {

    private int id;
    private ConfigProto.EventDetected eventDetected;
    private Trigger trigger;

    /**
     * Construct EventDetectedBroadcastReceiver
     */
    EventDetectedBroadcastReceiver(int id, ConfigProto.EventDetected eventDetected, Trigger trigger) {
        this.id = id;
        this.eventDetected = eventDetected;
        this.trigger = trigger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter only narrows by action, so each broadcast is matched against the config again
        // here.
        if (intent == null) { return; }
        String action = intent.getAction();
        if (action == null || action.isEmpty()) { return; }
        // If two entries share an action name, the first one wins.
        ConfigProto.EventDetected.EventMatchConfig eventMatchConfig = getEventMatchConfig(action);

        if (eventMatchConfig == null) { return; }
        // check only when it has metadata, otherwise accept if there is no metadata inside config
        if (eventMatchConfig.getMetadataCount() > 0 && !matchMetadata(intent, eventMatchConfig.getMetadataMap())) { return; }
        // notify trigger that event is detected
        notifyTrigger();
    }

    /**
     * Get intent filter
     */
    public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        // Every configured action is added to the filter. Metadata cannot be expressed in a filter
        // and is checked in onReceive.
        for (ConfigProto.EventDetected.EventMatchConfig eventMatchConfig : this.eventDetected.getEventMatchConfigList()) {
            intentFilter.addAction(eventMatchConfig.getActionName());
        }
        return intentFilter;
    }

    /**
     * Get event match config based on action name
     */
    @Nullable
    private ConfigProto.EventDetected.EventMatchConfig getEventMatchConfig(final String actionName) {
        for (ConfigProto.EventDetected.EventMatchConfig eventMatchConfig : this.eventDetected.getEventMatchConfigList()) {
            if (actionName.equals(eventMatchConfig.getActionName())) {
                return eventMatchConfig;
            }
        }
        return null;
    }

    /**
     * Validate metadata from config with the one in intent
     * @return true if all metadata matched
     */
    private boolean matchMetadata(final Intent intent, final Map<String, String> map) {
        // Each config key must be present as a non-empty String extra equal to the config value.
        // Extras not named in the config are ignored. A non-String extra reads as null and fails
        // the match.
        for (final String key : map.keySet()) {
            if (!intent.hasExtra(key)) { return false; }
            final String value = intent.getStringExtra(key);
            if (value == null || value.isEmpty() ||!map.get(key).equals(value)) { return false; }
        }
        return true;
    }

    /**
     * Notify trigger that event is detected
     */
    private void notifyTrigger() {
        Event event = new Event(trigger.getIdentifier());
        // The receiver id is stored under EVENT_DETECTED_TRIGGER_EXTRA_KEY so listeners can tell
        // which config entry matched.
        event.putExtra(Event.EVENT_DETECTED_TRIGGER_EXTRA_KEY, id);
        trigger.triggerStart(event);
    }

}
