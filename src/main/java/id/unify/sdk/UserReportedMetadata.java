package id.unify.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata the SDK's caller reports about its user, as string pairs. It travels between
 * InternalBroadcastSender and InternalBroadcastReceiver as Gson JSON and is kept in Preferences
 * in the same form.
 */
class UserReportedMetadata {
    static final String PREFERENCES_KEY = "id.unify.sdk.USER_REPORTED_METADATA";

    @SerializedName("metadata") private Map<String, String> metadata;

    UserReportedMetadata(Map<String, String> metadata) {
        this.metadata = new HashMap<>(metadata);
    }

    static void saveToPreferences(UserReportedMetadata userReportedMetadata) {
        Preferences.getInstance().putString(PREFERENCES_KEY, new Gson().toJson(userReportedMetadata));
    }
}
