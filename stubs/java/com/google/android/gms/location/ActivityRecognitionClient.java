// Stand-in for the phone's services library (com.google.android.gms.location): keeps the
// PendingIntent that activity updates would be sent to, as the services on the phone do for the
// whole app, and drops it on removal.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {
    private static PendingIntent requestedPendingIntent;

    ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            requestedPendingIntent = callbackIntent;
        }
        return new Task<>();
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (callbackIntent != null && callbackIntent.equals(requestedPendingIntent)) {
                requestedPendingIntent = null;
            }
        }
        return new Task<>();
    }

    /**
     * For tests: the PendingIntent updates go to now, or null.
     */
    public static synchronized PendingIntent getRequestedPendingIntent() {
        return requestedPendingIntent;
    }
}
