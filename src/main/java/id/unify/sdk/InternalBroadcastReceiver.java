/*
 * Receives the four internal SDK actions and forwards each one to an InternalBroadcastResponder.
 * The constructor registers the receiver at once, and terminate unregisters it. The registration
 * requires senders to hold INTERNAL_BROADCAST_PERMISSION, which InternalBroadcastSender's sends
 * name. Event broadcasts are dropped unless both extras are non-empty, and metadata broadcasts are
 * dropped when their JSON extra does not parse into a UserReportedMetadata.
 */
package id.unify.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;

class InternalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "InternalBroadcastReceiver";

    private Context context;
    private InternalBroadcastResponder responder;

    /**
     * The receiver is live as soon as this constructor returns. The responder must be non-null,
     * because onReceive calls it without checking.
     */
    InternalBroadcastReceiver(Context context, InternalBroadcastResponder responder) {
        this.context = context;
        this.responder = responder;

        setupInternalBroadcastReceiver();
    }

    private void setupInternalBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InternalBroadcastSender.Action.PAUSE);
        intentFilter.addAction(InternalBroadcastSender.Action.RESUME);
        intentFilter.addAction(InternalBroadcastSender.Action.EVENT);
        intentFilter.addAction(InternalBroadcastSender.Action.USER_METADATA);

        // Broadcasts from senders without the permission are not delivered. With a null scheduler,
        // onReceive runs on the main thread of this context's process.
        context.registerReceiver(this,
                intentFilter,
                InternalBroadcastSender.INTERNAL_BROADCAST_PERMISSION,
                null);
    }

    void terminate() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example on a second terminate call; this catch logs it instead of
        // letting it propagate.
        try {
            context.unregisterReceiver(this);
        } catch (Throwable t) {
            Logger.safeLog(TAG, "Failed to unregister internal broadcast receiver,"
                    + "this can happen if we didn't register any receiver yet.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The string switch below would throw a NullPointerException on a null action, so null and
        // empty actions are filtered out here.
        if (intent == null || Utilities.isNullOrEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case InternalBroadcastSender.Action.EVENT:
                String eventType = intent.getStringExtra(
                    InternalBroadcastSender.IntentExtraKey.EVENT_TYPE);
                String eventValue = intent.getStringExtra(
                    InternalBroadcastSender.IntentExtraKey.EVENT_VALUE);
                // Both extras are required. An event that has a type but an empty value is dropped
                // silently.
                if (Utilities.isNullOrEmpty(eventType) || Utilities.isNullOrEmpty(eventValue)) {
                    return;
                }

                responder.reportEvent(eventType, eventValue);
                break;

            case InternalBroadcastSender.Action.USER_METADATA:

                // Null when the extra is missing (Gson returns null for null input) or when
                // parsing fails.
                UserReportedMetadata metadata = parseUserReportedMetadataFromIntentExtra(intent);
                if (metadata == null) {
                    return;
                }

                responder.reportUserMetadata(metadata);
                break;

            case InternalBroadcastSender.Action.PAUSE:
                responder.respondPause();

                break;

            case InternalBroadcastSender.Action.RESUME:
                responder.respondResume();
                break;

            // The intent filter admits only the four actions above, so this branch is reached only
            // by an action outside that set.
            default:
                break;

        }
    }

    @Nullable
    private UserReportedMetadata parseUserReportedMetadataFromIntentExtra(Intent intent) {
        String userMetadataJsonStr = intent.getStringExtra(
            InternalBroadcastSender.IntentExtraKey.USER_METADATA);
        Gson gson = new Gson();
        try {
            // Malformed JSON makes Gson throw; the catch logs the raw string and returns null so
            // the broadcast is ignored.
            return gson.fromJson(userMetadataJsonStr, UserReportedMetadata.class);
        } catch (Throwable t) {
            Logger.safeLog(TAG, "Failed to parse user metadata from intent " +
                    userMetadataJsonStr);
            return null;
        }
    }
}
