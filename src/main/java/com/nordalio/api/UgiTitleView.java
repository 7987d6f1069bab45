/*
 * Draws a title bar with a back button, a title text or image, a searching animation, a reader
 * status view and an optional right button. The child views are looked up in onFinishInflate, and
 * update() then fills them in. The setters store their option and refresh only the part of the bar
 * it affects. Colours come from the enclosing UgiUiActivity, or from the app-wide defaults in
 * UgiUiUtil when there is none. A pre-draw listener, registered only while the view is attached,
 * keeps the searching animation in step with Ugi's active inventory.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;

/**
 * The title bar of a UgiUiActivity (layout ugi_tltle_view): back button, title text or image,
 * searching animation, reader status and an optional right button.
 */
public class UgiTitleView extends LinearLayout implements UgiUiUtil.UgiThemeColored {

	/**
	 * Bound in onFinishInflate and null before it, so update() and every setter that touches a
	 * child view need inflation to have finished first.
	 */
	private ImageButton backButton;
	private TextView titleText;
	private ImageView titleImage;
	private ImageView searchingAnimation;
	private UgiStatusImageView statusView;
	private ImageButton rightButton;
	private View bottomLine;

	/**
	 * A null theTitle with this flag set shows the application label; with the flag cleared, a
	 * null theTitle hides the title text.
	 */
	private boolean useAppNameAsTitle = true;
	private String theTitle;
	/**
	 * Off by default, so the animation stays hidden even while an inventory runs until the flag is
	 * set.
	 */
	private boolean displayWaveAnimationWhileScanning = false;
	/**
	 * False keeps the white background with theme-coloured text; true fills the bar with the theme
	 * colour and uses the text-on-theme colour.
	 */
	private boolean useBackgroundBasedOnThemeColor = false;

	// The searching animation follows the inventory state, checked before each draw
	private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
		updateSearchingAnimation();
		return true;
	};

	/**
	 * Looks up no children here; the layout's children exist only once inflation calls
	 * onFinishInflate.
	 */
	public UgiTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		backButton = findViewById(R.id.ugi_title_bar_back_button);
		titleText = findViewById(R.id.ugi_title_bar_title);
		titleImage = findViewById(R.id.ugi_title_bar_title_image);
		searchingAnimation = findViewById(R.id.ugi_title_bar_searching_animation);
		statusView = findViewById(R.id.ugi_title_bar_status_view);
		rightButton = findViewById(R.id.ugi_title_bar_right_button);
		bottomLine = findViewById(R.id.ugi_title_bar_bottom_line);
		// Runs after all the lookups because it touches titleText, statusView, searchingAnimation
		// and the views used for colours.
		update();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow, so the animation is polled only while
		// the bar is on screen.
		getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Refreshes the title text, reader status, searching animation and colours.
	 */
	void update() {
		// With theTitle null and useAppNameAsTitle true, the title becomes the app label. With
		// both false or null, the title stays null and the text view is hidden.
		String title = theTitle;
		if ((title == null) && useAppNameAsTitle) {
			title = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
		}
		titleText.setText(title);
		titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
		statusView.update();
		updateSearchingAnimation();
		updateThemeColors();
	}

	private void updateSearchingAnimation() {
		// Visible only when the flag is on and Ugi reports an active inventory; in every other
		// case the animation is hidden.
		int visibility = displayWaveAnimationWhileScanning && (Ugi.getSingleton().getActiveInventory() != null) ? View.VISIBLE : View.GONE;
		// This runs before every draw, so visibility is written only when it actually differs.
		if (searchingAnimation.getVisibility() != visibility) {
			searchingAnimation.setVisibility(visibility);
		}
	}

	/**
	 * A null action hides the back button.
	 */
	void setBackButton(final Runnable action) {
		backButton.setVisibility(action != null ? View.VISIBLE : View.GONE);
		// A null action also clears any listener left by an earlier call, so a hidden button keeps
		// no stale action.
		backButton.setOnClickListener(action != null ? (v) -> action.run() : null);
	}

	public void setUseAppNameAsTitle(boolean useAppNameAsTitle) {
		this.useAppNameAsTitle = useAppNameAsTitle;
		update();
	}

	public void setTheTitle(String title) {
		theTitle = title;
		update();
	}

	public void setTitleImage(Drawable image) {
		titleImage.setImageDrawable(image);
		titleImage.setVisibility(image != null ? View.VISIBLE : View.GONE);
	}

	public void setDisplayWaveAnimationWhileScanning(boolean displayWaveAnimationWhileScanning) {
		this.displayWaveAnimationWhileScanning = displayWaveAnimationWhileScanning;
		updateSearchingAnimation();
	}

	public void setBatteryStatusIndicatorDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch) {
		statusView.setDisplayVersionInfoOnTouch(displayVersionInfoOnTouch);
	}

	public void setHideBatteryStatusIndicator(boolean hide) {
		statusView.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	public void setUseBackgroundBasedOnThemeColor(boolean useBackgroundBasedOnThemeColor) {
		this.useBackgroundBasedOnThemeColor = useBackgroundBasedOnThemeColor;
		updateThemeColors();
	}

	/**
	 * A null image removes the button.  Colours tint the image (NULL_COLOR: no tint); the
	 * highlighted colour is used while the button is pressed.
	 */
	public void setRightButton(Drawable image, final int color, Drawable highlightedImage, final int highlightedColor, final Runnable onClick) {
		// The image is set even when null, which empties the button as it is hidden.
		rightButton.setVisibility(image != null ? View.VISIBLE : View.GONE);
		rightButton.setImageDrawable(image);
		setTint(rightButton, color);
		// Swaps to the highlighted tint on press and restores the normal tint on release or
		// cancel.
		rightButton.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setTint(rightButton, highlightedColor);
			}
			else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
				setTint(rightButton, color);
			}
			// Returning false leaves the touch unconsumed, so the button still sees the click and
			// runs onClick.
			return false;
		});
		rightButton.setOnClickListener((v) -> {
			if (onClick != null) {
				onClick.run();
			}
		});
	}

	private static void setTint(ImageView view, int color) {
		// NULL_COLOR is the no-tint sentinel and removes any earlier filter rather than applying a
		// colour.
		if (color != UgiUiUtil.NULL_COLOR) {
			view.setColorFilter(color);
		}
		else {
			view.clearColorFilter();
		}
	}

	@Override
	public void updateThemeColors() {
		Activity activity = UgiUiUtil.getParentActivity(this);
		// Per-page colours from the hosting UgiUiActivity win; a bar hosted elsewhere falls back
		// to the app-wide statics.
		int themeColor = activity instanceof UgiUiActivity ? ((UgiUiActivity) activity).getThemeColor() : UgiUiUtil.themeColor;
		int textColorOnThemeColor = activity instanceof UgiUiActivity ? ((UgiUiActivity) activity).getTextColorOnThemeColor() : UgiUiUtil.textColorOnThemeColor;
		// White background with theme-coloured title and back arrow, or a theme-coloured
		// background with text-on-theme colour; the bottom line is theme-coloured in both modes.
		setBackgroundColor(useBackgroundBasedOnThemeColor ? themeColor : Color.WHITE);
		titleText.setTextColor(useBackgroundBasedOnThemeColor ? textColorOnThemeColor : themeColor);
		setTint(backButton, useBackgroundBasedOnThemeColor ? textColorOnThemeColor : themeColor);
		bottomLine.setBackgroundColor(themeColor);
	}
}
