/*
 * Shows a full-screen black window over other apps with a large clock and today's date, and
 * removes it on any touch. show stores the context, the window manager and the single instance in
 * static fields, builds the view and adds it to the window manager. hide removes that same
 * instance and clears the field, so the next show builds a fresh view. A call to show while an
 * overlay is already up does nothing.
 */
package com.dravevo.physen.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravevo.physen.tracker.AnalyticsTracker;

import java.util.Calendar;

public class OverlayView extends RelativeLayout {
	private static WindowManager wm;
	public static boolean isVisible = false;
	private static OverlayView instance = null;
	/**
	 * Assigned by show before the constructor runs; constructGui reads this static field rather
	 * than the constructor argument, so it must be set before any instance is built.
	 */
	private static Context context = null;

	private OverlayView(Context context) {
		super(context);
		constructGui();
	}

	private void constructGui() {
		setId(100);
		setBackgroundColor(Color.BLACK);

		// Any touch on the overlay removes the whole window; returning true consumes the event.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hide();
				return true;
			}
		});
		int h_pixels = context.getResources().getDisplayMetrics().heightPixels;
		int w_pixels = context.getResources().getDisplayMetrics().widthPixels;
		// In portrait the longer side is taken and in landscape the shorter one. Example: on a
		// 1080x1920 portrait screen min_size is 1920, so clock_h = 441, clock_font = 242, date_h =
		// 134 and the clock's top margin is 153 pixels.
		double min_size = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Math
				.max(h_pixels, w_pixels) : Math.min(h_pixels, w_pixels);

		int clock_h = (int) (0.23 * min_size);
		int clock_font = (int) (clock_h * 0.55f);
		int date_h = (int) (0.07 * min_size);

		// clock
		CustomDigitalClock clock = new CustomDigitalClock(context);
		// The date view anchors to this id with a BELOW rule.
		clock.setId(101);
		clock.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		clock.setTextColor(Color.WHITE);
		clock.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		clock.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, clock_font);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, clock_h);
		lp.topMargin = (int) (min_size * 0.08);
		lp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		addView(clock, lp);

		// static date
		TextView date = new TextView(context);
		date.setId(102);
		date.setTextColor(Color.WHITE);
		date.setGravity(Gravity.CENTER_HORIZONTAL);
		date.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		date.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (date_h * 0.5f));
		date.setShadowLayer(2f, 1f, 1f, Color.BLACK);

		// The date is formatted once, as weekday plus date, when the view is built and is not
		// refreshed while the overlay stays up.
		String now_time = DateUtils.formatDateTime(context, Calendar
				.getInstance().getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_SHOW_DATE);
		date.setText(now_time);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, date_h);
		lp.addRule(BELOW, clock.getId());
		lp.addRule(CENTER_VERTICAL);
		addView(date, lp);
	}

	public static void show(Context context) {
		// Only one overlay exists at a time; while instance is set, later calls return before
		// touching any state.
		if (instance != null) {
			return;
		}
		OverlayView.context = context;
		AnalyticsTracker.trackHideApp(OverlayView.context);
		// Get the Window Manager
		wm = (WindowManager) OverlayView.context
				.getSystemService(Context.WINDOW_SERVICE);

		// Set the layout parameters of the window
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		// Display it on top of other application windows
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Before Android O the system alert type is used; from O on, apps must use the
			// application overlay type instead.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		} else {
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}

		// Opaque window background
		params.format = PixelFormat.OPAQUE;
		// Dims what lies behind, keeps the screen on while shown, and lays the window out over the
		// full screen without the status bar.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;

		// The context must already be stored above, because the constructor builds the GUI from
		// the static field.
		instance = new OverlayView(OverlayView.context);
		wm.addView(instance, params);

	}

	public static void hide() {

		// Does nothing when no overlay is showing, so repeated touches or calls after removal have
		// no effect.
		if (instance != null && wm != null) {
			wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(instance);
			// Clearing instance lets a later show build and add a new overlay.
			instance = null;
		}

	}

}
