package id.unify.sdk.google_activity_recognition;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity recognition results that GoogleActivityRecognitionEventController asked
 * for. Each result is broadcast again under ACTION_ACTIVITY_RECOGNITION, one of the actions in
 * the raw event list, so the events sensor records it with these extras.
 */
public class GoogleActivityRecognitionEventService extends IntentService {
    private static final String TAG = GoogleActivityRecognitionEventService.class.getSimpleName();

    public static final String ACTION_ACTIVITY_RECOGNITION =
            "id.unify.sdk.intent.action.ACTIVITY_RECOGNITION";
    static final String EXTRA_ACTIVITY_TYPE = "activity_type";
    static final String EXTRA_CONFIDENCE = "confidence";

    public GoogleActivityRecognitionEventService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents without a result, such as a restart with a null intent, are ignored.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        DetectedActivity activity =
                ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();

        Intent event = new Intent(ACTION_ACTIVITY_RECOGNITION);
        // Only this app's receivers get it.
        event.setPackage(getPackageName());
        event.putExtra(EXTRA_ACTIVITY_TYPE, activity.getType());
        event.putExtra(EXTRA_CONFIDENCE, activity.getConfidence());
        sendBroadcast(event);
    }
}
