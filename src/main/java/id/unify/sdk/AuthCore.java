package id.unify.sdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import id.unify.sdk._exceptions.ServiceException;
import id.unify.sdk._exceptions.StaticInstanceNotInitializedException;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;
import id.unify.sdk.google_activity_recognition.GoogleActivityRecognitionEventController;

import java.io.IOException;
import java.util.Map;

/**
 * The SDK's public calls. initialize registers this device with the server once, then runs data
 * collection in a service. The other calls reach the running collection through internal
 * broadcasts, or the server through Client.
 *
 * initialize and getAuthenticationScore talk to the server and block: call them off the main
 * thread.
 */
public final class AuthCore {
    private static final String TAG = AuthCore.class.getSimpleName();

    /**
     * How often activity recognition results are asked for.
     */
    private static final int ACTIVITY_RECOGNITION_INTERVAL_MILLIS = 60 * 1000;

    private static volatile Context applicationContext = null;

    private AuthCore() {
    }

    /**
     * Registers the device if it is not registered yet, then runs data collection in the
     * background service.
     *
     * @param serverUrl       The server's base URL, ending with "/".
     * @param customerId      The customer id the server knows.
     * @param userProvidedUid The caller's id for this user.
     */
    public static void initialize(Context context, String serverUrl, String customerId,
                                  String userProvidedUid) throws IOException, ServiceException {
        setup(context, serverUrl, customerId, userProvidedUid);
        getServiceController(context).runInBackgroundService(context);
        new GoogleActivityRecognitionEventController(context).start(ACTIVITY_RECOGNITION_INTERVAL_MILLIS);
    }

    /**
     * As initialize, but data collection runs in the foreground service with an ongoing
     * notification.
     */
    public static void initializeInForeground(Context context, String serverUrl, String customerId,
                                              String userProvidedUid) throws IOException, ServiceException {
        setup(context, serverUrl, customerId, userProvidedUid);
        getServiceController(context).runInForegroundService(context);
        new GoogleActivityRecognitionEventController(context).start(ACTIVITY_RECOGNITION_INTERVAL_MILLIS);
    }

    /**
     * Stops data collection in both services and the activity recognition updates.
     */
    public static void stop(Context context) {
        ServiceController serviceController = getServiceController(context);
        serviceController.stopForegroundService(context);
        serviceController.stopBackgroundService(context);
        new GoogleActivityRecognitionEventController(context).stop();
    }

    public static void pause() {
        InternalBroadcastSender.broadcast(getContext(), InternalBroadcastSender.Action.PAUSE);
    }

    public static void resume() {
        InternalBroadcastSender.broadcast(getContext(), InternalBroadcastSender.Action.RESUME);
    }

    /**
     * Records an event in the events table. Events with an empty type or value are dropped.
     */
    public static void reportEvent(String eventType, String eventValue) {
        InternalBroadcastSender.broadcast(getContext(), eventType, eventValue);
    }

    public static void reportUserMetadata(Map<String, String> metadata) {
        InternalBroadcastSender.broadcast(getContext(), new UserReportedMetadata(metadata));
    }

    /**
     * Returns the server's latest score for this device, or null when it has none.
     */
    @Nullable
    public static AuthenticationScore getAuthenticationScore() {
        return new Client().getAuthenticationScore();
    }

    private static void setup(Context context, String serverUrl, String customerId,
                              String userProvidedUid) throws IOException, ServiceException {
        applicationContext = context.getApplicationContext();
        Logger.init(applicationContext);
        ClientDataProvider.init(applicationContext);
        Preferences.getInstance().putString("id.unify.sdk.SERVER_URL", serverUrl);
        Preferences.getInstance().putString("id.unify.sdk.CUSTOMER_ID", customerId);
        Logger.setBaseUrl(serverUrl);
        Logger.setCustomerId(customerId);
        Logger.setUserId(userProvidedUid);

        Client client = new Client();
        if (!client.isClientCreated()) {
            Logger.safeLog(TAG, "Registering this device with the server");
            client.create(userProvidedUid);
        }
        Logger.setDeviceId(client.getClientId());
        Logger.resetSentryContext();
    }

    private static ServiceController getServiceController(Context context) {
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.O)) {
            return new PostOreoServiceController(context);
        }
        return new PreOreoServiceController();
    }

    private static Context getContext() {
        Context context = applicationContext;
        if (null == context) {
            throw new StaticInstanceNotInitializedException();
        }
        return context;
    }
}
