/*
 * Requests and cancels periodic activity-recognition updates through Google Play services, which
 * are delivered to GoogleActivityRecognitionEventService through a PendingIntent. The constructor
 * checks Play services availability once and creates the client only when the check succeeds.
 * start and stop test that same stored result and do nothing otherwise. stop cancels the request
 * because getPendingIntent rebuilds an equal PendingIntent each time.
 */
package id.unify.sdk.google_activity_recognition;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

public class GoogleActivityRecognitionEventController {
    private static String TAG = GoogleActivityRecognitionEventController.class.getSimpleName();


    private Context context;
    private ActivityRecognitionClient activityRecognitionClient;

    /**
     * Result of the availability check taken at construction; it is never rechecked, so services
     * that become available later are not used by this instance.
     */
    private int googlePlayServiceAvailability;

    private GoogleActivityRecognitionEventController() {
    }

    public GoogleActivityRecognitionEventController(Context context) {
        this.context = context;

        googlePlayServiceAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (googlePlayServiceAvailability != ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google play service is not available right now. No activity recognition data being queried.");
            // Returning here leaves activityRecognitionClient null, which is why start and stop
            // test the stored result before touching it.
            return;
        }

        activityRecognitionClient = ActivityRecognition.getClient(context);

    }

    /**
     * The interval is passed straight through as the desired time between activity detections.
     */
    public void start(int detectionIntervalMillis) {

        if (googlePlayServiceAvailability != ConnectionResult.SUCCESS) { return; }

        activityRecognitionClient.requestActivityUpdates(detectionIntervalMillis, getPendingIntent());

    }

    public void stop() {
        if (googlePlayServiceAvailability != ConnectionResult.SUCCESS) { return; }

        activityRecognitionClient.removeActivityUpdates(getPendingIntent());

    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GoogleActivityRecognitionEventService.class);
        // Request code 0 and an equal service intent give the same PendingIntent on each call, and
        // FLAG_UPDATE_CURRENT reuses an existing one, so the intent removed in stop matches the
        // one registered in start.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
