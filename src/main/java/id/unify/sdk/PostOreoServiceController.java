/*
 * Controls the SDK's services on API 26 and above. The public constructor creates the silent
 * notification channel that ForegroundService's notification uses. The foreground service is
 * started with startForegroundService; background work is enqueued to BackgroundService.
 * stopBackgroundService cancels the periodic alarm and then kills app processes whose names match
 * two fixed suffixes.
 */
package id.unify.sdk;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.support.annotation.RequiresApi;

import id.unify.sdk.common.Constants;
import id.unify.sdk.google_activity_recognition.GoogleActivityRecognitionEventController;

import java.util.List;

@RequiresApi(Build.VERSION_CODES.O)
class PostOreoServiceController extends ServiceController {

    /**
     * The private no-argument constructor makes every instance go through channel creation.
     */
    private PostOreoServiceController() {}

    PostOreoServiceController(Context context) {
        initNotificationChannel(context);
    }

    @Override
    void runInForegroundService(Context context) {
        // After startForegroundService, the system expects the service to call startForeground
        // within a short limit; ForegroundService does this from its queued work once client data
        // is ready.
        context.startForegroundService(
                new Intent(context, ForegroundService.class));
    }

    @Override
    void stopForegroundService(Context context) {
        context.stopService(
                new Intent(context, ForegroundService.class));
    }

    @Override
    void runInBackgroundService(Context context) {
        BackgroundService.enqueueWork(
                context,
                new Intent());
    }

    @Override
    void stopBackgroundService(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Service.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }

        // Process names are compared for exact equality with the package name plus these suffixes.
        String thisProcessName = context.getPackageName() + ":auth_core";
        String periodicTaskProcessName =
                context.getPackageName() + ":periodic_task_receiver";
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                activityManager.getRunningAppProcesses();

        // Cancelling the alarm stops the periodic task from enqueuing BackgroundService again. It
        // comes first, because the loop may kill the process this call runs in.
        stopPeriodicTaskRunner(context);
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.processName.equals(thisProcessName) ||
                    procInfo.processName.equals(periodicTaskProcessName)) {
                // killProcess succeeds only for processes under this app's uid. That can include
                // the process running this loop, which would end the loop early.
                Process.killProcess(procInfo.pid);
            }
        }
    }

    private void initNotificationChannel(Context context) {
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        CharSequence name = Constants.CHANNEL_NAME;
        // Default importance with a null sound yields a channel that shows notifications without
        // sound. Creating a channel whose id already exists does not reset its importance or
        // sound.
        NotificationChannel channel =
                new NotificationChannel(Constants.CHANNEL_ID, name,
                        NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    private void stopPeriodicTaskRunner(Context context) {
        new PeriodicTaskIntentReceiver().stopReceive(context);
    }

    private void stopGoogleActivityRecognitionService(Context context) {
        new GoogleActivityRecognitionEventController(context).stop();
    }
}
