/*
 * A bottom bar with left, center and right buttons, each set to a title and a tap action. Each
 * change re-checks the bar's own visibility: it shows only while at least one button is visible
 * and it isn't forced hidden. The buttons are looked up after inflation, so the setters need
 * inflation to have finished first. The divider takes its color from the parent activity's theme.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elrolor.turckrfid2.R;

/**
 * The bottom bar of a UgiUiActivity (layout ugi_footer) with a left, a center and a right button.
 * It hides itself when no button has a title or when forced hidden.
 */
public class UgiFooterView extends LinearLayout implements UgiUiUtil.UgiThemeColored {

	private Button leftButton;
	private Button centerButton;
	private Button rightButton;
	private View divider;
	private boolean forcedHidden = false;

	public UgiFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftButton = findViewById(R.id.ugi_footer_left_button);
		centerButton = findViewById(R.id.ugi_footer_center_button);
		rightButton = findViewById(R.id.ugi_footer_right_button);
		divider = findViewById(R.id.ugi_footer_divider);
		// The bar's first show/hide decision rests on the visibility each button has in the
		// inflated layout.
		updateVisibility();
	}

	// A null title hides the button
	private void setOne(Button button, String title, final Runnable action) {
		button.setText(title);
		// INVISIBLE rather than GONE keeps the hidden button's space in the layout.
		button.setVisibility(title != null ? View.VISIBLE : View.INVISIBLE);
		// Each call replaces the earlier listener, and a null action leaves the button with a
		// listener that does nothing.
		button.setOnClickListener((v) -> {
			if (action != null) {
				action.run();
			}
		});
		updateVisibility();
	}

	public void setLeft(String title, Runnable action) {
		setOne(leftButton, title, action);
	}

	public void setCenter(String title, Runnable action) {
		setOne(centerButton, title, action);
	}

	public void setRight(String title, Runnable action) {
		setOne(rightButton, title, action);
	}

	public void setForcedHidden(boolean forcedHidden) {
		this.forcedHidden = forcedHidden;
		updateVisibility();
	}

	private void updateVisibility() {
		// For example, if only the left button is visible and setLeft(null, ...) hides it,
		// anyButton is false and the whole bar becomes GONE.
		boolean anyButton = (leftButton.getVisibility() == View.VISIBLE) || (centerButton.getVisibility() == View.VISIBLE) || (rightButton.getVisibility() == View.VISIBLE);
		setVisibility(!forcedHidden && anyButton ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateThemeColors() {
		Activity activity = UgiUiUtil.getParentActivity(this);
		// This uses the parent UgiUiActivity's color when there is one, and the global
		// UgiUiUtil.themeColor otherwise.
		divider.setBackgroundColor(activity instanceof UgiUiActivity ? ((UgiUiActivity) activity).getThemeColor() : UgiUiUtil.themeColor);
	}
}
