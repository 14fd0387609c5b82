/*
 * Runs the SDK's data collection as a foreground service with an ongoing, silent notification.
 * onCreate queues setup of the logger and ClientDataProvider on the misc-operation thread, and
 * onStartCommand queues work on that same thread that reads ClientDataProvider. That work returns
 * early unless client data is ready; otherwise it posts the notification through startForeground
 * and starts the Core. onDestroy shuts the Core down.
 */
package id.unify.sdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Constants;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.common.Utilities;

public class ForegroundService extends Service {

    private static final String TAG = "ForegroundService";
    /**
     * Notification id passed to startForeground; Android requires it to be nonzero.
     */
    private static final int FOREGROUND_ID = 333;
    /**
     * Owned by this service for its whole life: started from onStartCommand's queued work and shut
     * down in onDestroy.
     */
    private Core core = new Core();

    @Override
    public void onCreate() {
        super.onCreate();
        // ClientDataProvider.init must run before the two Logger setters, because they read the
        // client id and server URL from it.
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                Logger.init(ForegroundService.this);
                ClientDataProvider.init(ForegroundService.this);
                Logger.setDeviceId(ClientDataProvider.getClientId());
                Logger.setBaseUrl(ClientDataProvider.getServerUrl());
                Logger.resetSentryContext();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even when onStartCommand exited early and core.start was never called.
        core.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                // On this early exit neither startForeground nor core.start runs, so no
                // notification is shown and no collection begins.
                if (!ClientDataProvider.isClientDataReady()) {
                    Logger.safeLog(TAG, "Not enough client data to run UnifyID foreground services, early exit.");
                    return;
                }
                Notification notification = makeNotification();
                ForegroundService.this.startForeground(FOREGROUND_ID, notification);
                core.start(ForegroundService.this);
                Logger.safeLog(TAG, "Start data collection in foreground service");
            }
        });
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent; that is harmless here because the
        // intent is never read.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    private Notification makeNotification() {
        // From O on, a notification must name a channel, so the builder that takes
        // Constants.CHANNEL_ID is used.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.O)) {
            return makeNotificationPostOreo();
        } else {
            return makeNotificationPreOreo();
        }
    }

    private Notification makeNotificationPreOreo() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setSound(null)
                .setOngoing(true);
        Notification notification;
        // Builder.build() exists from API 16; older levels fall back to getNotification(), which
        // returns the same notification.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.JELLY_BEAN)) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private Notification makeNotificationPostOreo() {
        // Constants.CHANNEL_ID must name a channel that already exists;
        // PostOreoServiceController's constructor creates it.
        Notification.Builder builder = new Notification.Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setSound(null)
                .setOngoing(true);
        return builder.build();
    }
}
