/*
 * Writes log messages and errors to logcat and, through Sentry, to a remote error tracker, tagging
 * each Sentry event with device, customer, server and SDK details. A single static instance is
 * created by init, which also sets up Sentry and an uncaught-exception handler; the setters fill
 * context fields that every later event carries. Setters and report methods throw
 * StaticInstanceNotInitializedException before init, while safeLog and resetSentryContext work
 * without it. Reports write to logcat first, then build a Sentry event only when the event helper
 * is present.
 */
package id.unify.sdk.common;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import id.unify.sdk._exceptions.StaticInstanceNotInitializedException;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.android.event.helper.AndroidEventBuilderHelper;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

/**
 * Logger for logging different messages and errors to logcat and Sentry.
 * Must be initialized via init() before use; otherwise a StaticInstanceNotInitializedException is thrown.
 */
public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    private static final String DIRECTLY_FROM_SDK_TAG = "directly_from_sdk";

    /**
     * Set by the constructor and checked by throwIfNeverInit; non-null means init has run.
     */
    private static Logger logger;
    /**
     * Context fields start empty, apart from the built-in SDK version, and addExtraFields copies
     * them into every Sentry event.
     */
    private String deviceId = "";
    private String customerId = "";
    private String baseUrl = "";
    private String sdkVersion = "0.8.35";
    private String serverVersion = "";
    private String userId = "";

    /**
     * Decides the directly_from_sdk tag: "true" only for DIRECTLY_FROM_SDK.
     */
    enum FromSdk { DIRECTLY_FROM_SDK, NOT_DIRECTLY_FROM_SDK }

    private AndroidEventBuilderHelper androidEventBuilderHelper;

    private Logger(Context context) {
        this.androidEventBuilderHelper = new AndroidEventBuilderHelper(context);
        logger = this;
        setupSentry(context);
    }

    public static void init(Context context) {
        // if already initialized, no need to re-do it
        if (logger != null) return;

        logger = new Logger(context);
    }

    public static void setupSentry(Context context){
        Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // A default handler already of the SDK's own type means setup ran before, so repeated
        // calls neither re-initialise Sentry nor wrap the handler twice; otherwise the existing
        // handler is handed to the new handler's setup.
        if (!(previousUncaughtExceptionHandler instanceof UnifyIDSentryUncaughtExceptionHandler)){
            Sentry.init(new AndroidSentryClientFactory(context));
            UnifyIDSentryUncaughtExceptionHandler.setup(previousUncaughtExceptionHandler);
        }

    }

    public static void resetSentryContext(){
        // Does nothing before init rather than throwing; afterwards it writes the current context
        // fields into Sentry's shared context as extras.
        if (logger == null) return;
        Sentry.getContext().addExtra("Device ID",logger.deviceId);
        Sentry.getContext().addExtra("Customer ID",logger.customerId);
        Sentry.getContext().addExtra("Server Url",logger.baseUrl);
        Sentry.getContext().addExtra("Server Version",logger.serverVersion);
        Sentry.getContext().addExtra("SDK Version Number", logger.sdkVersion);
    }

    public static void setDeviceId(String deviceId) {
        throwIfNeverInit();
        logger.deviceId = deviceId;
    }

    public static void setCustomerId(String customerId){
        throwIfNeverInit();
        logger.customerId = customerId;
    }

    public static void setBaseUrl(String baseUrl){
        throwIfNeverInit();
        logger.baseUrl = baseUrl;
    }

    public static void setServerVersion(String serverVersion){
        throwIfNeverInit();
        logger.serverVersion = serverVersion;
    }

    public static void setUserId(String userId){
        throwIfNeverInit();
        logger.userId = userId;
    }

    /**
     * Needs no init and skips null messages, writing only to logcat at info level.
     */
    public static void safeLog(String TAG, String message) {
        if (message != null) {
            Log.i(TAG, message);
        }
    }

    public static void reportInfo(String message){
        throwIfNeverInit();
        logger.reportEventWithLevel(message, Event.Level.INFO);
    }

    public static void reportWarning(String message){
        throwIfNeverInit();
        logger.reportEventWithLevel(message, Event.Level.WARNING);
    }

    public static void reportEvent(String message, Event.Level level){
        throwIfNeverInit();
        logger.reportEventWithLevel(message, level);
    }

    public static void reportException(String message) {
        throwIfNeverInit();
        // A fresh Exception supplies a stack trace that includes the caller, since no throwable
        // was passed in.
        logger.reportErrorWithException(new Exception(), message, FromSdk.DIRECTLY_FROM_SDK);
    }

    public static void reportException(Throwable throwable, String message){
        throwIfNeverInit();
        logger.reportErrorWithException(throwable, message, FromSdk.DIRECTLY_FROM_SDK);
    }

    public static void reportIndirectException(Throwable throwable, String message){
        throwIfNeverInit();
        logger.reportErrorWithException(throwable, message, FromSdk.NOT_DIRECTLY_FROM_SDK);
    }

    /**
     * This method is here to test FromSDK. The public methods will be tested using this function
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void reportErrorWithException(Throwable throwable, String message, FromSdk fromSdk){
        throwIfNeverInit();

        // A null message becomes empty so logcat and the Sentry builder always receive a string.
        if (message == null){
            message = "";
        }

        Log.e(TAG, message, throwable);

        // Without the helper only the logcat line is written and no Sentry event is sent.
        if (this.androidEventBuilderHelper == null) return;

        EventBuilder eventBuilder =  new EventBuilder()
                .withMessage(message)
                .withLevel(Event.Level.ERROR)
                .withSentryInterface(new ExceptionInterface(throwable)).
                    withTag(DIRECTLY_FROM_SDK_TAG, String.valueOf(fromSdk.equals(FromSdk.DIRECTLY_FROM_SDK)));

        // Context fields are added before helpBuildingEvent and build(), so they are part of the
        // captured event.
        addExtraFields(eventBuilder);

        this.androidEventBuilderHelper.helpBuildingEvent(eventBuilder);
        Sentry.capture(eventBuilder.build());
    }

    private void reportEventWithLevel(String message, Event.Level level){
        throwIfNeverInit();

        if (message == null){
            message = "";
        }

        Log.i(TAG, message);

        if (this.androidEventBuilderHelper == null) return;

        // Events reported through this path are always tagged as coming directly from the SDK.
        EventBuilder eventBuilder =  new EventBuilder()
                .withMessage(message)
                .withLevel(level)
                .withTag(DIRECTLY_FROM_SDK_TAG, String.valueOf(true));

        addExtraFields(eventBuilder);

        this.androidEventBuilderHelper.helpBuildingEvent(eventBuilder);
        Sentry.capture(eventBuilder.build());
    }

    /**
     * Extras include User ID, but only the device, customer, server and SDK values are also set as
     * tags; e.g. after setDeviceId("d1") the event carries extra Device ID=d1 and tag
     * device_id=d1.
     */
    private void addExtraFields(EventBuilder eventBuilder){
        eventBuilder.
                withExtra("User ID",userId).
                withExtra("Device ID",deviceId).
                withExtra("Customer ID",customerId).
                withExtra("Server Url",baseUrl).
                withExtra("Server Version Number",serverVersion).
                withExtra("SDK Version Number", sdkVersion);

        eventBuilder.
                withTag("device_id", deviceId).
                withTag("customer_id", customerId).
                withTag("server_url", baseUrl).
                withTag("server_version", serverVersion).
                withTag("sdk_version", sdkVersion);
    }

    private static void throwIfNeverInit() {
        // Guards the static setters and reporters, turning a call made before init into an
        // unchecked exception.
        if (logger == null) {
            throw new StaticInstanceNotInitializedException();
        }
    }
}
