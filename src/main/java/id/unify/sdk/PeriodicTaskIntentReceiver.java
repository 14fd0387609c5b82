/*
 * Schedules and receives a repeating alarm that wakes BackgroundService. startReceive sets an
 * inexact, device-waking alarm about every half hour that targets this receiver with a private
 * action, and onReceive enqueues BackgroundService work when that action arrives. stopReceive
 * cancels both the alarm and its PendingIntent. Both methods build an identical intent with
 * request code 0, so they resolve to the same PendingIntent.
 */
package id.unify.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.common.base.Strings;

import id.unify.sdk.common.Logger;

/*
 * Wakes up BackgroundService periodically through an inexact repeating alarm.
 * */
public class PeriodicTaskIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "PeriodicTaskIntentReceiver";
    /**
     * Only intents carrying this action trigger work; any other action is ignored.
     */
    private static final String PERIODIC_TASK_INTENT_ACTION =
            "id.unify.sdk.PERIODIC_TASK_INTENT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || Strings.isNullOrEmpty(intent.getAction())) {
            return;
        }
        if (PERIODIC_TASK_INTENT_ACTION.equals(intent.getAction())) {
            Logger.safeLog(TAG, "%%%%%%% PeriodicTask Fired! %%%%%%%%%%%%");
            // The enqueued intent is empty, so the work receives no parameters.
            BackgroundService.enqueueWork(context, new Intent());
        }
    }

    /**
     * Synchronized on this instance only; separate instances, such as the one
     * PostOreoServiceController creates, do not share the lock.
     */
    synchronized void startReceive(Context context) {
        Intent alarmIntent = new Intent(context, PeriodicTaskIntentReceiver.class);
        alarmIntent.setAction(PERIODIC_TASK_INTENT_ACTION);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this checks for an
        // existing alarm without creating one. Matching compares the action and component, not the
        // extras.
        boolean isAlarmSet = (PendingIntent.getBroadcast(
                context,
                0,
                alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (isAlarmSet) {
            Logger.safeLog(TAG, "Intent exists, exit early....");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.reportWarning(
                    "AlarmManager is not available, periodic checking on BackgroundService is not reliable.");
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // The first trigger is the current elapsed time, so it fires right away, then roughly
        // every 30 minutes. Being inexact lets the system batch it with other alarms, and
        // ELAPSED_REALTIME_WAKEUP wakes a sleeping device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent);
        Logger.safeLog(TAG, "PeriodicTaskIntentReceiver starts the periodic intent.");
    }

    synchronized void stopReceive(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.reportWarning(
                    "AlarmManager is not available, periodic checking on BackgroundService is not reliable.");
            return;
        }
        Intent alarmIntent = new Intent(context, PeriodicTaskIntentReceiver.class);
        alarmIntent.setAction(PERIODIC_TASK_INTENT_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // Cancelling the PendingIntent as well as the alarm makes the FLAG_NO_CREATE lookup in
        // startReceive return null, so the alarm can be scheduled again later.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        Logger.safeLog(TAG, "PeriodicTaskIntentReceiver cancels the periodic intent.");
    }
}
