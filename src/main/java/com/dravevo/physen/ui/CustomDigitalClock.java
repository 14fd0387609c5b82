package com.dravevo.physen.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Date;

public class CustomDigitalClock extends TextView {

	private final Runnable ticker = new Runnable() {

		@Override
		public void run() {
			updateTime();
			// next update on the next full minute
			long now = System.currentTimeMillis();
			postDelayed(this, 60000 - now % 60000);
		}
	};

	public CustomDigitalClock(Context context) {
		super(context);
		updateTime();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(this.ticker);
		this.ticker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(this.ticker);
		super.onDetachedFromWindow();
	}

	private void updateTime() {
		setText(DateFormat.getTimeFormat(getContext()).format(
				new Date(System.currentTimeMillis())));
	}

}
