/*
 * Shows a small list dialog pinned to the top of the screen just below the title bar, offering to
 * rate the app or share a store link. The list view and its adapter are inner classes that share
 * the dialog's fields. The adapter supplies two rows from parallel lists of icons and titles, and
 * the list's click handler maps row positions to actions and then dismisses the dialog.
 */
package com.dravevo.physen.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevo.physen.R;

import java.util.ArrayList;

public class PopupDialog extends Dialog {

	private MainActivity context;
	private ItemsAdapter appsAdapter;

	public PopupDialog(MainActivity context) {
		super(context);
		// The no-title feature has to be requested before setContentView adds content to the
		// window.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		// Moves the top-anchored window down by the title bar's height so the menu opens right
		// under the bar.
		params.y = context.titleBar.getPreferedHeight();
		this.context= context;

		setContentView(new DialogActionsView(context));
	}

	private class DialogActionsView extends ListView {

		@SuppressWarnings({ "deprecation", "static-access" })
		public DialogActionsView(final MainActivity context) {
			super(context);

			// A one-pixel divider taken from a drawable separates the rows.
			this.setDivider(getResources().getDrawable(R.drawable.divider2));
			this.setDividerHeight(1);
			this.setDrawingCacheEnabled(true);
			this.setDrawingCacheQuality(this.DRAWING_CACHE_QUALITY_HIGH);

			appsAdapter = new ItemsAdapter(context);
			this.setAdapter(appsAdapter);
			appsAdapter.notifyDataSetChanged();
			this.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions follow the adapter's insertion order: 0 is the rate row and 1 the
					// share row. Any other position only dismisses the dialog.
					if (position == 0) {
						// Rate
						Intent browser = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ context.getPackageName()));
						context.startActivity(browser);
					} else if (position == 1) {
						// Share
						final String dialogTitle = context.getResources()
								.getString(R.string.menu_share);

						// Sends the store link as plain text through a chooser titled with the
						// share label.
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								"https://play.google.com/store/apps/details?id="
										+ context.getPackageName());

						context.startActivity(Intent.createChooser(intent,
								dialogTitle));
					}
					// Runs for every click, so the dialog closes whichever row was chosen.
					PopupDialog.this.dismiss();
				}

			});
		}

	}
	
	
	/*
	 * ADAPTER TO DISPLAY THE MENU ENTRIES ON LISTVIEW
	 */
	private class ItemsAdapter extends BaseAdapter {

		/**
		 * Parallel lists: index i of titles and images describe the same row. getCount uses
		 * images, so both lists must grow together.
		 */
		private ArrayList<String> titles= new ArrayList<String>();
		private ArrayList<Integer> images= new ArrayList<Integer>();

		public ItemsAdapter(MainActivity context) {
			super();
			images.clear();
			titles.clear();

			images.add(R.drawable.menu_rate);
			images.add(R.drawable.menu_share);
			titles.add(context.getResources().getString(R.string.menu_rate));
			titles.add(context.getResources().getString(R.string.menu_share));
		} 

		@Override
		public int getCount() {
			return this.images.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row's drawable resource id, not its title.
			return this.images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Inflates a row only when no recycled view is offered; in a reused view the text and
			// icon are overwritten below.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(PopupDialog.this.context);
				v = vi.inflate(R.layout.popup_list_row, null);
			}
			v.setBackgroundColor(Color.WHITE);
			ImageView iconImage = v.findViewById(R.id.imgLeft);
			TextView text = v.findViewById(R.id.txtLabel);
			text.setText(titles.get(position));
			iconImage.setBackgroundResource(images.get(position));
			return v;
		}
	}

}
