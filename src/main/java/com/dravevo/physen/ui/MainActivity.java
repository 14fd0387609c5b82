package com.dravevo.physen.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevo.physen.R;
import com.dravevo.physen.content.ContentTable;
import com.dravevo.physen.content.Paragraph;

import java.util.ArrayList;

public class MainActivity extends Activity {

	public TitleBar titleBar;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		// title bar on top
		this.titleBar = new TitleBar(this);
		root.addView(this.titleBar, new LinearLayout.LayoutParams(
				this.titleBar.getPreferedWidth(),
				this.titleBar.getPreferedHeight()));

		// contents or pages below
		this.listView = new ListView(this);
		this.listView.setId(R.id.mainList);
		this.listView.setBackgroundColor(Color.WHITE);
		root.addView(this.listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		setContentView(root);
		goTo(null);
	}

	/*
	 * Shows a paragraph's pages, or the contents when paragraph is null
	 */
	public void goTo(Paragraph paragraph) {
		if (paragraph == null) {
			this.titleBar.setTilte(getResources().getString(R.string.app_name));
			this.titleBar.setMenuVisible(false);
			final ArrayList<Paragraph> content = ContentTable.getBookContent();
			this.listView.setAdapter(new ContentsAdapter(content));
			this.listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					goTo(content.get(position));
				}
			});
		} else {
			this.titleBar.setTilte(paragraph.getTitle());
			this.titleBar.setMenuVisible(true);
			this.listView.setAdapter(new PagesAdapter(paragraph));
			this.listView.setOnItemClickListener(null);
		}
	}

	/*
	 * ADAPTER TO DISPLAY THE CONTENTS, MAIN ENTRIES SET APART
	 */
	private class ContentsAdapter extends BaseAdapter {

		private ArrayList<Paragraph> content;

		public ContentsAdapter(ArrayList<Paragraph> content) {
			super();
			this.content = content;
		}

		@Override
		public int getCount() {
			return this.content.size();
		}

		@Override
		public Object getItem(int position) {
			return this.content.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = convertView == null ? new TextView(MainActivity.this)
					: (TextView) convertView;
			Paragraph paragraph = this.content.get(position);
			int padding = titleBar.getPreferedHeight() / 4;
			v.setText(paragraph.getTitle());
			if (paragraph.isMain()) {
				v.setTypeface(Typeface.DEFAULT_BOLD);
				v.setTextColor(Color.WHITE);
				v.setBackgroundColor(titleBar.bgColor);
				v.setPadding(padding, 2 * padding, padding, padding);
			} else {
				v.setTypeface(Typeface.DEFAULT);
				v.setTextColor(Color.BLACK);
				v.setBackgroundColor(Color.WHITE);
				v.setPadding(2 * padding, padding, padding, padding);
			}
			return v;
		}
	}

	/*
	 * ADAPTER TO DISPLAY A PLACEHOLDER FOR EACH PAGE
	 */
	private class PagesAdapter extends BaseAdapter {

		private Paragraph paragraph;

		public PagesAdapter(Paragraph paragraph) {
			super();
			this.paragraph = paragraph;
		}

		@Override
		public int getCount() {
			return this.paragraph.getToPage() - this.paragraph.getFromPage() + 1;
		}

		@Override
		public Object getItem(int position) {
			return this.paragraph.getFromPage() + position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = convertView == null ? new TextView(MainActivity.this)
					: (TextView) convertView;
			v.setText(getResources().getString(R.string.page_placeholder,
					getItem(position)));
			v.setGravity(Gravity.CENTER);
			v.setTextColor(Color.DKGRAY);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					titleBar.getPreferedHeight() / 2);
			v.setBackgroundColor(Color.rgb(238, 238, 238));
			v.setMinHeight(4 * titleBar.getPreferedHeight());
			return v;
		}
	}

}
