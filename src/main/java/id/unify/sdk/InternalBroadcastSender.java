/*
 * Sends the SDK's internal broadcasts and holds the action and extra-key strings that
 * InternalBroadcastReceiver matches against. Every overload ends in one sendBroadcast call that
 * requires INTERNAL_BROADCAST_PERMISSION. The overloads send a bare action, an event with type and
 * value extras, or user metadata serialized to JSON with Gson.
 */
package id.unify.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

class InternalBroadcastSender {
    /**
     * Used on both sides: receivers must hold it to get these broadcasts, and the receiver's
     * registration requires senders to hold it.
     */
    static final String INTERNAL_BROADCAST_PERMISSION =
            "id.unify.sdk.permission.INTERNAL_BROADCAST";

    static class Action {
        static final String PAUSE = "id.unify.sdk.intent.action.PAUSE";
        static final String RESUME = "id.unify.sdk.intent.action.RESUME";
        static final String EVENT = "id.unify.sdk.intent.action.EVENT";
        static final String USER_METADATA = "id.unify.sdk.intent.action.USER_METADATA";
    }

    static class IntentExtraKey {
        static final String EVENT_TYPE = "id.unify.sdk.intent.extra.EVENT_TYPE";
        static final String EVENT_VALUE = "id.unify.sdk.intent.extra.EVENT_VALUE";
        static final String USER_METADATA = "id.unify.sdk.intent.extra.USER_METADATA";
    }

    static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
    }

    static void broadcast(Context context, String action) {
        broadcast(context, new Intent(action));
    }

    static void broadcast(Context context, String eventType, String eventValue) {
        // Extras are not validated here; the receiver drops the event if either one is null or
        // empty.
        Intent intent = new Intent(Action.EVENT);
        intent.putExtra(IntentExtraKey.EVENT_TYPE, eventType);
        intent.putExtra(IntentExtraKey.EVENT_VALUE, eventValue);
        broadcast(context, intent);
    }

    static void broadcast(Context context, UserReportedMetadata metadata) {
        Gson gson = new Gson();
        // A null metadata becomes the JSON text "null", which Gson parses back to null on the
        // receiving side, so the broadcast is ignored.
        String userMetadataJson = gson.toJson(metadata);
        Intent intent = new Intent(Action.USER_METADATA);
        intent.putExtra(IntentExtraKey.USER_METADATA, userMetadataJson);
        broadcast(context, intent);
    }
}
