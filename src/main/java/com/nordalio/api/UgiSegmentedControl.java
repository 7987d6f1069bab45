/*
 * A horizontal row of tappable text segments, at most one of them highlighted in the theme color.
 * Segments and a first selection can come from layout attributes, or segments can be set later
 * with setSegments. A tap selects its segment and tells the listener, while selections made in
 * code tell it only on request. Every change of selection or color redraws all segments. Colors
 * come first from this view's overrides, then from a parent UgiUiActivity, then from UgiUiUtil's
 * globals.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;

/**
 * A row of segments, one of them selected (-1: none).  Segments come from the segments attribute
 * (a string array) or from setSegments; a tap selects a segment and tells the listener.
 */
public class UgiSegmentedControl extends LinearLayout implements UgiUiUtil.UgiThemeColored {

	public interface SelectedIndexChangedListener {
		void exec(int index);
	}

	private SelectedIndexChangedListener selectedIndexChangedListener;
	/**
	 * -1 means no segment is selected, so updateThemeColors highlights none.
	 */
	private int selectedIndex = -1;
	/**
	 * Each override stays at UgiUiUtil.NULL_COLOR until set, and while it does, updateThemeColors
	 * falls back to the activity or global color.
	 */
	private int themeColorOverride;
	private int textColorOnThemeColorOverride;
	private int textColorOnBackgroundOverride;

	public UgiSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UgiSegmentedControl);
		CharSequence[] segments = a.getTextArray(R.styleable.UgiSegmentedControl_segments);
		// If the attribute is absent, the first segment starts selected.
		int initialSelection = a.getInt(R.styleable.UgiSegmentedControl_initialSelection, 0);
		themeColorOverride = a.getColor(R.styleable.UgiSegmentedControl_themeColor, UgiUiUtil.NULL_COLOR);
		textColorOnThemeColorOverride = a.getColor(R.styleable.UgiSegmentedControl_textColorOnThemeColor, UgiUiUtil.NULL_COLOR);
		textColorOnBackgroundOverride = a.getColor(R.styleable.UgiSegmentedControl_textColorOnBackground, UgiUiUtil.NULL_COLOR);
		a.recycle();

		if (segments != null) {
			String[] titles = new String[segments.length];
			for (int i = 0; i < segments.length; i++) {
				titles[i] = segments[i].toString();
			}
			// The segments are built first, because setSegments resets an out-of-range selection.
			// The initial selection is applied after that, without notifying the listener.
			setSegments(titles, false);
			setSelectedIndex(initialSelection, false);
		}
	}

	public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener) {
		selectedIndexChangedListener = listener;
	}

	/**
	 * notify tells the listener about the change.
	 */
	public void setSelectedIndex(int index, boolean notify) {
		// The index is stored without a range check. A value matching no child, such as 5 with
		// three segments, highlights nothing.
		selectedIndex = index;
		updateThemeColors();
		if (notify && (selectedIndexChangedListener != null)) {
			selectedIndexChangedListener.exec(selectedIndex);
		}
	}

	/**
	 * Replaces the segments; the selection is kept if it still exists.
	 */
	public void setSegments(String[] titles, boolean animated) {
		removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			TextView segment = new TextView(getContext());
			segment.setText(titles[i]);
			segment.setGravity(Gravity.CENTER);
			segment.setSingleLine(true);
			int padding = (int) UgiUiUtil.dpToPx(6);
			segment.setPadding(padding, padding, padding, padding);
			// A tap always notifies the listener, even when it hits the segment that is already
			// selected.
			segment.setOnClickListener((v) -> setSelectedIndex(index, true));
			// Weight 1 on every segment shares the row's leftover width evenly among them.
			addView(segment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		}
		// If the selection is past the new end, it falls back to none. For example, index 3 with
		// two new titles becomes -1, while index 1 is kept.
		setSelectedIndex(selectedIndex < titles.length ? selectedIndex : -1, false);
	}

	public void setThemeColorOverride(int color) {
		themeColorOverride = color;
		updateThemeColors();
	}

	public void setTextColorOnThemeColorOverride(int color) {
		textColorOnThemeColorOverride = color;
		updateThemeColors();
	}

	public void setTextColorOnBackgroundOverride(int color) {
		textColorOnBackgroundOverride = color;
		updateThemeColors();
	}

	@Override
	public void updateThemeColors() {
		Activity activity = UgiUiUtil.getParentActivity(this);
		UgiUiActivity ugiActivity = activity instanceof UgiUiActivity ? (UgiUiActivity) activity : null;
		// The precedence is this view's override, then the parent UgiUiActivity's color, then the
		// global UgiUiUtil value; the next two lines follow the same rule.
		int themeColor = themeColorOverride != UgiUiUtil.NULL_COLOR ? themeColorOverride : (ugiActivity != null ? ugiActivity.getThemeColor() : UgiUiUtil.themeColor);
		int textColorOnThemeColor = textColorOnThemeColorOverride != UgiUiUtil.NULL_COLOR ? textColorOnThemeColorOverride : (ugiActivity != null ? ugiActivity.getTextColorOnThemeColor() : UgiUiUtil.textColorOnThemeColor);
		int textColorOnBackground = textColorOnBackgroundOverride != UgiUiUtil.NULL_COLOR ? textColorOnBackgroundOverride : (ugiActivity != null ? ugiActivity.getTextColorOnBackground() : UgiUiUtil.textColorOnBackground);

		// The rounded border is rebuilt on every call, so it always matches the current theme
		// color.
		GradientDrawable border = new GradientDrawable();
		border.setStroke((int) UgiUiUtil.dpToPx(1), themeColor);
		border.setCornerRadius(UgiUiUtil.dpToPx(4));
		setBackground(border);
		for (int i = 0; i < getChildCount(); i++) {
			TextView segment = (TextView) getChildAt(i);
			// Only the selected segment gets the filled background and the text color meant for
			// it; the rest stay transparent.
			segment.setBackgroundColor(i == selectedIndex ? themeColor : Color.TRANSPARENT);
			segment.setTextColor(i == selectedIndex ? textColorOnThemeColor : textColorOnBackground);
		}
	}
}
