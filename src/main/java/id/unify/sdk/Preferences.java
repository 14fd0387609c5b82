package id.unify.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Base64;

import id.unify.sdk._exceptions.StaticInstanceNotInitializedException;

/**
 * The SDK's SharedPreferences. Binary values are stored as Base64 strings.
 */
class Preferences {
    private static final String PREFERENCES_NAME = "id.unify.sdk.preferences";

    private static volatile Preferences instance = null;

    private SharedPreferences sharedPreferences;

    @SuppressWarnings("deprecation")
    private Preferences(Context context) {
        // The services run in their own process: MODE_MULTI_PROCESS re-reads the file there when
        // init runs again after the app has written to it. Writes commit at once for the same
        // reason.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Each call binds the instance to the given context's application.
     */
    static synchronized void init(Context context) {
        instance = new Preferences(context);
    }

    static Preferences getInstance() {
        Preferences preferences = instance;
        if (null == preferences) {
            throw new StaticInstanceNotInitializedException();
        }
        return preferences;
    }

    @Nullable
    String getString(String key) {
        return getString(key, null);
    }

    @Nullable
    String getString(String key, @Nullable String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    void putString(String key, @Nullable String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    void remove(String key) {
        sharedPreferences.edit().remove(key).commit();
    }

    void putBase64EncodedData(String key, byte[] data) {
        putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /**
     * Returns null when the key is absent or its value is not Base64.
     */
    @Nullable
    byte[] getBase64DecodedData(String key) {
        String encoded = getString(key);
        if (null == encoded) {
            return null;
        }
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
