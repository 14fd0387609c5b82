/*
 * Builds the app's coloured top bar: a menu button on the left, a title drawn directly on the
 * canvas, and four icon buttons stacked from the right edge that open dialogs. The constructor
 * computes the bar height from the screen size, fits the title font to the space left between the
 * buttons, and lays out the children. onDraw then draws the title, shortening it if it no longer
 * fits. PopupDialog uses getPreferedHeight to open just below the bar.
 */
package com.dravevo.physen.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravevo.physen.R;

public class TitleBar extends RelativeLayout {

	/**
	 * The bar height is 6.5% of the screen height but never less than 45 dp.
	 */
	protected final float height_percent = 0.065f;
	protected final int min_height_dp = 45;

	protected String titleText;

	protected MenuButton btnMenu;

	protected int bar_width, bar_height;

	protected MainActivity context;

	protected Paint textPaint;

	int titleTextColor = Color.WHITE;
	int iconsColor = Color.WHITE;
	int bgColor = Color.rgb(134, 27, 71);

	public TitleBar(MainActivity context) {
		super(context);

		// determine bar dimensions
		this.titleText = context.getResources().getString(R.string.app_name);
		float density = context.getResources().getDisplayMetrics().density;
		int h_pixels = context.getResources().getDisplayMetrics().heightPixels;
		this.bar_width = context.getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080x1920 screen with density 3 gives max(124.8, 135), so bar_height is 135
		// pixels.
		this.bar_height = (int) Math.max(h_pixels * height_percent, density
				* min_height_dp);

		this.context = context;

		// prepare title text paint
		this.textPaint = new Paint();
		this.textPaint.setColor(this.titleTextColor);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		float currentSize = 1;
		this.textPaint.setTextSize(currentSize);

		// The title must fit beside the left menu button (one bar height wide) and the four right
		// buttons (0.75 bar height each, three in total), hence bar width minus four bar heights.
		// With the example above that is 1080 - 540 = 540 pixels.
		int maxTextSize = this.bar_width - 4 * this.bar_height;
		// Grows the font in 0.1 steps while the title stays narrower than that width and its line
		// height stays under 45% of the bar. The loop stops once the current paint size meets
		// either limit, so the final size is the first step that reaches one of them.
		while (this.textPaint.measureText(this.titleText) < maxTextSize
				&& (textPaint.descent() - textPaint.ascent()) < 0.45f * this.bar_height) {
			this.textPaint.setTextSize(currentSize);
			currentSize += 0.1;
		}
		this.textPaint.setAntiAlias(true);

		this.setBackgroundColor(this.bgColor);

		// menu button
		this.btnMenu = new MenuButton(context);
		LayoutParams lp = new LayoutParams(this.bar_height, this.bar_height);
		lp.addRule(ALIGN_PARENT_LEFT);
		// Ids 107 to 111 let the right-hand buttons chain to one another with LEFT_OF rules.
		this.btnMenu.setId(107);
		this.addView(this.btnMenu, lp);

		// popup
		PopupButton btnPopup = new PopupButton(context);
		// The popup button sits at the right edge, and each following button is placed left of the
		// previous one, so from right to left they run popup, more apps, no ads, power ups.
		lp = new LayoutParams((int) (0.75 * this.bar_height), this.bar_height);
		lp.addRule(ALIGN_PARENT_RIGHT);
		btnPopup.setId(108);
		this.addView(btnPopup, lp);

		// more apps button
		MoreAppsButton btnApps = new MoreAppsButton(context);
		lp = new LayoutParams((int) (0.75 * this.bar_height), this.bar_height);
		lp.addRule(LEFT_OF, btnPopup.getId());
		btnApps.setId(109);
		this.addView(btnApps, lp);

		// noads button
		NoAdsButton btnNoads = new NoAdsButton(context);
		lp = new LayoutParams((int) (0.75 * this.bar_height), this.bar_height);
		lp.addRule(LEFT_OF, btnApps.getId());
		btnNoads.setId(110);
		this.addView(btnNoads, lp);

		// power ups button
		PowerUpsButton btnPowerups = new PowerUpsButton(context);
		lp = new LayoutParams((int) (0.75 * this.bar_height), this.bar_height);
		lp.addRule(LEFT_OF, btnNoads.getId());
		btnPowerups.setId(111);
		this.addView(btnPowerups, lp);

	}

	public int getPreferedHeight() {
		return this.bar_height;
	}

	public void setMenuVisible(boolean value) {
		// GONE takes the button out of the layout, but the title is still drawn starting at x =
		// bar_height.
		this.btnMenu.setVisibility(value == true ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This is the same limit as in the constructor; a title set later through setTilte may be
		// wider than the one the font was sized for.
		int maxTextSize = this.bar_width - 4 * this.bar_height;
		String newText = this.titleText;
		// Drops two characters per pass until the text fits the width.
		while (this.textPaint.measureText(newText) > maxTextSize) {
			newText = newText.substring(0, newText.length() - 2);
		}
		// Drawn at x = bar_height so it starts right of the menu button. The y value centres the
		// text between ascent and descent inside the bar, then lowers it by 3% of the bar height.
		canvas.drawText(newText, this.bar_height, (int) (this.bar_height * 0.5
				- (textPaint.ascent() + textPaint.descent()) / 2 + 0.03
				* this.bar_height), textPaint);
	}

	public int getPreferedWidth() {
		// Returns the layout constant for full width, not a pixel count.
		return LayoutParams.MATCH_PARENT;
	}

	public void setTilte(String title) {
		this.titleText = title;
		// invalidate schedules onDraw, so the new title is drawn and trimmed to fit.
		this.invalidate();
	}

	/*
	 * Menu Button inner class
	 */
	class MenuButton extends ImageView {

		public MenuButton(final MainActivity context) {
			super(context);
			this.setBackgroundResource(R.mipmap.menu_btn);
			// The menu button is square, bar_height on each side, matching the width reserved for
			// it beside the title.
			this.setMinimumHeight(bar_height - 0);
			this.setMinimumWidth(bar_height - 0);
			this.setMaxHeight(bar_height - 0);
			this.setMaxWidth(bar_height - 0);
			this.setScaleType(ScaleType.CENTER_INSIDE);
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					context.goTo(null);
				}
			});
		}
	}

	/*
	 * Popup Button inner class
	 */
	class PopupButton extends ImageView {

		public PopupButton(final MainActivity context) {
			super(context);
			this.setBackgroundResource(R.drawable.popup_btn);
			this.setMinimumHeight(bar_height);
			// The width is 0.75 of the bar height, matching the layout params given to it in the
			// TitleBar constructor.
			this.setMinimumWidth((int) (0.75 * bar_height));
			this.setMaxHeight(bar_height);
			this.setMaxWidth((int) (0.75 * bar_height));
			this.setScaleType(ScaleType.CENTER_INSIDE);
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogBuilder.showPopupMenu(context);
				}
			});
		}
	}

	/*
	 * More Apps Button inner class
	 */
	class MoreAppsButton extends ImageView {

		public MoreAppsButton(final MainActivity context) {
			super(context);
			this.setBackgroundResource(R.drawable.btn_books);
			this.setMinimumHeight(bar_height);
			this.setMinimumWidth((int) (0.75 * bar_height));
			this.setMaxHeight(bar_height);
			this.setMaxWidth((int) (0.75 * bar_height));
			this.setScaleType(ScaleType.CENTER_INSIDE);
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Like the other right-hand buttons, a click only hands the activity to the
					// matching DialogBuilder method.
					DialogBuilder.showMoreAppsDialog(context);
				}
			});
		}
	}

	/*
	 * No Ads Button inner class
	 */
	class NoAdsButton extends ImageView {

		public NoAdsButton(final MainActivity context) {
			super(context);
			this.setBackgroundResource(R.drawable.btn_noads);
			this.setMinimumHeight(bar_height);
			this.setMinimumWidth((int) (0.75 * bar_height));
			this.setMaxHeight(bar_height);
			this.setMaxWidth((int) (0.75 * bar_height));
			this.setScaleType(ScaleType.CENTER_INSIDE);
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogBuilder.showNoAdsDialog(context);
				}
			});
		}
	}

	/*
	 * Power Ups Button inner class
	 */
	class PowerUpsButton extends ImageView {

		public PowerUpsButton(final MainActivity context) {
			super(context);
			// Unlike the no-ads and more-apps buttons, its image comes from mipmap resources
			// rather than drawables.
			this.setBackgroundResource(R.mipmap.powerups);
			this.setMinimumHeight(bar_height);
			this.setMinimumWidth((int) (0.75 * bar_height));
			this.setMaxHeight(bar_height);
			this.setMaxWidth((int) (0.75 * bar_height));
			this.setScaleType(ScaleType.CENTER_INSIDE);
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogBuilder.showPowerUpsDialog(context);
				}
			});
		}
	}

}
