package com.dravevo.physen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.dravevo.physen.R;

import billing.BillingService;

public class DialogBuilder {

	public static final String MORE_APPS_URI = "market://search?q=physics%20handbook";
	public static final String NO_ADS_PRODUCT = "remove_ads";

	public static void showPopupMenu(MainActivity context) {
		new PopupDialog(context).show();
	}

	public static void showMoreAppsDialog(final MainActivity context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.more_apps_title)
				.setMessage(R.string.more_apps_message)
				.setPositiveButton(R.string.more_apps_open,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(MORE_APPS_URI)));
							}
						})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showNoAdsDialog(MainActivity context) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.no_ads_title)
				.setMessage(R.string.no_ads_message)
				.setPositiveButton(R.string.no_ads_buy, null)
				.setNegativeButton(android.R.string.cancel, null).show();

		// the dialog stays open to tell how the purchase ended
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean paid = BillingService.purchase(NO_ADS_PRODUCT);
						dialog.setMessage(dialog.getContext().getString(
								paid ? R.string.no_ads_bought
										: R.string.no_ads_not_bought));
					}
				});
	}

	public static void showPowerUpsDialog(final MainActivity context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.power_ups_title)
				.setMessage(R.string.power_ups_message)
				.setPositiveButton(R.string.power_ups_hide,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// the overlay needs the user's leave to draw over other apps
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
										&& !Settings.canDrawOverlays(context)) {
									context.startActivity(new Intent(
											Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
											Uri.parse("package:"
													+ context.getPackageName())));
									return;
								}
								// not tied to this activity: the overlay stays until touched
								OverlayView.show(context.getApplicationContext());
							}
						})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

}
