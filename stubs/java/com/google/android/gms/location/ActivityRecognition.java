// Stand-in for the phone's services library (com.google.android.gms.location): hands out the
// activity recognition client.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
