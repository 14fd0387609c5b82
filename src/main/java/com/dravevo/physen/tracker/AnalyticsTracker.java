package com.dravevo.physen.tracker;

import android.content.Context;
import android.util.Log;

/*
 * Plain stand-in for an analytics service: no such service is wired in,
 * so each event is only written to the log.
 */
public class AnalyticsTracker {

	public static final String TAG = "AnalyticsTracker";

	public static void trackHideApp(Context context) {
		Log.i(TAG, "event: hide_app");
	}

}
