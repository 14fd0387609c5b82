package id.unify.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.common.Utilities;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for the background work. Repeated starts are absorbed by isServiceRunning, so data
 * collection starts at most once until terminate() clears it.
 */
public class BackgroundService extends JobIntentService {

    private static final String TAG = BackgroundService.class.getSimpleName();
    /**
     * Static, so it is shared across service instances. It is set only once data collection has
     * started and is cleared only by terminate().
     */
    public static final AtomicBoolean isServiceRunning = new AtomicBoolean(false);
    private Core core;
    private PeriodicTaskIntentReceiver periodicTaskIntentReceiver;

    public BackgroundService() {
        core = new Core();
        periodicTaskIntentReceiver = new PeriodicTaskIntentReceiver();
    }

    /**
     * JobIntentService requires one fixed job id per service class for all enqueued work.
     */
    public static final int JOB_ID = 1;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackgroundService.class, JOB_ID, work);
    }

    /**
     * START_STICKY asks the system to restart the service if it is killed after being started this
     * way.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.safeLog(TAG, "onStartCommand BackgroundService");
        setup();
        return START_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent){
        Logger.safeLog(TAG, "%%%%%%%%%%%% onTaskRemoved is called %%%%%%%%%%%%%%%%");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Above Oreo the service is left running and the process is not killed
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.O)) return;
        // Below that version, Core is shut down and then the whole app process is killed, so
        // nothing placed after killProcess ever runs.
        terminate();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        Logger.safeLog(TAG, "%%%%%%%%%%%%%% Service is called for work %%%%%%%%%%%%s");
        setup();
    }

    private void setupDataCollection() {
        if (!ClientDataProvider.isClientDataReady()) {
            Logger.safeLog(TAG, "Not enough client data to run Unify services, early exit.");
            return;
        }
        Logger.safeLog(TAG, "Setting up data collection...");
        core.start(getApplicationContext());
        isServiceRunning.set(true);
        // The periodic receiver is registered only behind this version check.
        if (Utilities.isAndroidSdkVersionHigherThan(Build.VERSION_CODES.O)) {
            periodicTaskIntentReceiver.startReceive(getApplication());
        }
    }

    /**
     * Returns at once, because the work runs on the misc operation thread. Logger is initialised
     * before ClientDataProvider values are fed into it.
     */
    private void setup() {
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                if (isServiceRunning.get()) {
                    return;
                }
                Logger.init(getApplicationContext());
                ClientDataProvider.init(getApplicationContext());
                Logger.setDeviceId(ClientDataProvider.getClientId());
                Logger.setBaseUrl(ClientDataProvider.getServerUrl());
                Logger.resetSentryContext();
                // The flag is set only once collection has started, so a setup that exited early
                // for missing client data is tried again on the next start.
                setupDataCollection();
            }
        });
    }

    private void terminate() {
        Logger.safeLog(TAG, "Terminating service...");
        if (core == null) {
            return;
        }
        core.shutdown();
        isServiceRunning.set(false);
    }
}
