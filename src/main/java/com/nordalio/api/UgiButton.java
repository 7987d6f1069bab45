/*
 * Paints a button with a rounded background that changes when pressed, and sets its text colour.
 * The constructors read the two colour attributes and then paint the button. Each setter and each
 * theme update repaints it. A colour comes from its override, else from the enclosing
 * UgiUiActivity, else from the UgiUiUtil defaults.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.elrolor.turckrfid2.R;

/**
 * A button coloured with the activity's button colours, unless overridden (attributes buttonColor
 * and buttonPressedColor, or the setters; NULL_COLOR means no override).
 */
public class UgiButton extends Button implements UgiUiUtil.UgiThemeColored {

	/**
	 * Each holds UgiUiUtil.NULL_COLOR when no override was given; updateThemeColors then falls
	 * back to the theme.
	 */
	private int buttonColorOverride;
	private int buttonPressedColorOverride;

	public UgiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	private UgiButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	public static UgiButton create(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		return new UgiButton(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The attributes are looked up through the given default style, so a style can also supply
		// the overrides.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UgiButton, defStyleAttr, defStyleRes);
		buttonColorOverride = a.getColor(R.styleable.UgiButton_buttonColor, UgiUiUtil.NULL_COLOR);
		buttonPressedColorOverride = a.getColor(R.styleable.UgiButton_buttonPressedColor, UgiUiUtil.NULL_COLOR);
		a.recycle();
		// Paints at once, so the button is coloured before any later theme update.
		updateThemeColors();
	}

	public void setButtonColorOverride(int buttonColorOverride) {
		this.buttonColorOverride = buttonColorOverride;
		updateThemeColors();
	}

	public void setButtonPressedColorOverride(int buttonPressedColorOverride) {
		this.buttonPressedColorOverride = buttonPressedColorOverride;
		updateThemeColors();
	}

	private static GradientDrawable roundedRect(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(UgiUiUtil.dpToPx(4));
		return drawable;
	}

	@Override
	public void updateThemeColors() {
		Activity activity = UgiUiUtil.getParentActivity(this);
		UgiUiActivity ugiActivity = activity instanceof UgiUiActivity ? (UgiUiActivity) activity : null;
		// The override wins, then the UgiUiActivity's colour, then the UgiUiUtil default. For
		// example, with no buttonColor attribute inside a plain Activity, UgiUiUtil.buttonColor is
		// used.
		int color = buttonColorOverride != UgiUiUtil.NULL_COLOR ? buttonColorOverride : (ugiActivity != null ? ugiActivity.getButtonColor() : UgiUiUtil.buttonColor);
		int pressedColor = buttonPressedColorOverride != UgiUiUtil.NULL_COLOR ? buttonPressedColorOverride : (ugiActivity != null ? ugiActivity.getButtonPressedColor() : UgiUiUtil.buttonPressedColor);

		StateListDrawable background = new StateListDrawable();
		// The pressed state must be added first: a StateListDrawable uses the first state that
		// matches, and the empty set below matches every state.
		background.addState(new int[] { android.R.attr.state_pressed }, roundedRect(pressedColor));
		background.addState(new int[] {}, roundedRect(color));
		setBackground(background);
		// The text colour has no override and follows the theme alone.
		setTextColor(ugiActivity != null ? ugiActivity.getTextColorOnThemeColor() : UgiUiUtil.textColorOnThemeColor);
	}
}
