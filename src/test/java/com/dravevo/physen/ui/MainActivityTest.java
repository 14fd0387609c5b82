/*
 * Runs MainActivity under Robolectric and checks its screens and title-bar actions. The tests
 * cover the contents list at launch, opening an entry to its pages and going back, and the popup's
 * rate and share items. They also cover confirm dialogs that lead to a store search or an unpaid
 * no-ads message, and a full-screen overlay that needs overlay permission. setUp gives each test a
 * fresh activity. The helpers read list rows, confirm dialogs, pick popup items and list the app's
 * windows. Started activities are taken from Robolectric's queue one at a time.
 */
package com.dravevo.physen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevo.physen.R;
import com.dravevo.physen.content.ContentTable;
import com.dravevo.physen.content.Paragraph;
import com.dravevo.physen.tracker.AnalyticsTracker;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

// TitleBar sizes its title by measuring text, which needs real fonts
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// each test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.mainList);
	}

	private String text(int position) {
		// Builds the row with no view to recycle and expects it to be a TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/**
	 * Clicks a title-bar button, presses the positive button of the newest alert dialog, then
	 * idles the main looper so work posted by the click has run before the caller asserts. The
	 * dialog is returned for checks made after confirming.
	 */
	private AlertDialog clickAndConfirm(int buttonId) {
		activity.titleBar.findViewById(buttonId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void launchShowsTitleBarAndContents() {
		assertEquals(activity.getString(R.string.app_name), activity.titleBar.titleText);
		// The title bar is expected to hold exactly five child views.
		assertEquals(5, activity.titleBar.getChildCount());
		assertEquals(View.GONE, activity.titleBar.btnMenu.getVisibility());
		List<Paragraph> content = ContentTable.getBookContent();
		assertEquals(content.size(), list.getAdapter().getCount());
		for (int i = 0; i < content.size(); i++) {
			assertEquals(content.get(i).getTitle(), text(i));
		}
	}

	@Test
	public void entryShowsItsPagesAndMenuButtonGoesBack() {
		int position = 12; // "11. Uniform Linear Motion", pages 103 to 104
		Paragraph entry = ContentTable.getBookContent().get(position);
		// No row view is passed, and the position also serves as the item id.
		list.performItemClick(null, position, position);

		assertEquals(entry.getTitle(), activity.titleBar.titleText);
		assertEquals(View.VISIBLE, activity.titleBar.btnMenu.getVisibility());
		// The entry spans pages 103 and 104, so the list switches to two page rows.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Page 103", text(0));
		assertEquals("Page 104", text(1));

		activity.titleBar.btnMenu.performClick();
		assertEquals(activity.getString(R.string.app_name), activity.titleBar.titleText);
		assertEquals(View.GONE, activity.titleBar.btnMenu.getVisibility());
		assertEquals(ContentTable.getBookContent().size(), list.getAdapter().getCount());
	}

	/**
	 * Opens the popup with the button of id 108 and checks that the row at the given position is
	 * labelled rate (0) or share (any other). It then clicks the row and expects the popup to
	 * close.
	 */
	private void pickFromPopup(int position) {
		activity.titleBar.findViewById(108).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PopupDialog);
		// The popup's list is taken as the first child of its content view.
		ListView menu = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		View row = menu.getAdapter().getView(position, null, menu);
		assertEquals(activity.getString(position == 0 ? R.string.menu_rate : R.string.menu_share),
				((TextView) row.findViewById(R.id.txtLabel)).getText().toString());
		menu.performItemClick(row, position, position);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void popupRatesAndShares() {
		String pkg = activity.getPackageName();
		pickFromPopup(0);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + pkg, rate.getDataString());

		pickFromPopup(1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		// The link is passed as the failure message, so a failing run shows it.
		assertTrue(link, link.startsWith("https://") && link.endsWith("details?id=" + pkg));
	}

	@Test
	public void moreAppsOpensStoreSearch() {
		clickAndConfirm(109);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
		assertEquals("search", intent.getData().getHost());
	}

	@Test
	public void noAdsEndsUnpaid() {
		// After confirming, the dialog stays on screen and now shows the not-bought message.
		AlertDialog dialog = clickAndConfirm(110);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.no_ads_not_bought),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	private List<View> windows() {
		WindowManager wm = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// Returns the views added through the application context's window manager, as recorded by
		// Robolectric's shadow.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	@Test
	public void powerUpsHidesAppUntilTouched() {
		ShadowSettings.setCanDrawOverlays(true);
		clickAndConfirm(111);

		// The newest window is taken as the last one in the list.
		View overlay = windows().get(windows().size() - 1);
		assertTrue(overlay instanceof OverlayView);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
		TextView clock = (TextView) overlay.findViewById(101);
		assertTrue(clock instanceof CustomDigitalClock);
		// The clock is expected to show the current time in the device's time format.
		assertEquals(DateFormat.getTimeFormat(activity).format(new Date()), clock.getText().toString());
		assertTrue(((TextView) overlay.findViewById(102)).getText().length() > 0);
		// Showing the overlay is expected to write exactly one analytics log entry.
		assertEquals(1, ShadowLog.getLogsForTag(AnalyticsTracker.TAG).size());

		// A single touch-down at (1, 1) must remove the overlay.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(!windows().contains(overlay));
	}

	@Test
	public void powerUpsWithoutOverlayLeaveAsksForIt() {
		ShadowSettings.setCanDrawOverlays(false);
		int before = windows().size();
		clickAndConfirm(111);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
		// Without permission, no window is added and nothing is logged for analytics; only the
		// settings page is requested.
		assertEquals(before, windows().size());
		assertTrue(ShadowLog.getLogsForTag(AnalyticsTracker.TAG).isEmpty());
	}
}
