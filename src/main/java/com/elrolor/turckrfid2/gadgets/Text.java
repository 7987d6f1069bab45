/*
 * Backs a text gadget with Text_EditText, an EditText subclass that reports edits and the Done
 * action back to the script. Setters store display properties and, once the view exists, push them
 * to it. configureView applies text, colors, size, line limits, editability and hint after
 * creation, while minimum and maximum width are resolved only in resolvePosition. User edits flow
 * the other way: the text watcher writes the current text back into the gadget before calling the
 * changed callback, and the editor action listener calls singleLineEnterPressed. Callbacks and
 * widths are V8 twins released in releaseJsObject, and initialFocus is consumed by the next
 * layout.
 */
package com.elrolor.turckrfid2.gadgets;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;

public class Text extends Gadget
{
	private String textColor, hintText, hintTextColor;
	private String text;
	/**
	 * Script callbacks invoked with the current text; both stay null until set and are checked
	 * before each call.
	 */
	private Object changed, singleLineEnterPressed;
	/**
	 * Passed to TextView.setTextSize, which treats a plain number as scaled pixels, so 18 means
	 * 18sp.
	 */
	private int textSize = 18;
	/**
	 * These defaults give a multi-line field of up to 1000 lines; setting maxLines to 1 switches
	 * the view to single-line mode.
	 */
	private int minLines = 0, maxLines = 1000;
	/**
	 * Width constraints kept in their unresolved script form, possibly V8 objects, and turned into
	 * integers only in resolvePosition.
	 */
	private Object minWidth, maxWidth;
	private boolean editable = false;
	/**
	 * One-shot flag: layout clears it after focusing, so later layouts leave focus alone.
	 */
	private boolean initialFocus = false;

	@Override
	public void releaseJsObject()
	{
		Javascript.releaseIfV8Object(minWidth);
		Javascript.releaseIfV8Object(maxWidth);
		Javascript.releaseIfV8Object(changed);
		Javascript.releaseIfV8Object(singleLineEnterPressed);
		super.releaseJsObject();
	}

	@Override
	public View createView()
	{
		// The edit view receives this gadget so its listeners can write the text back and reach
		// the callbacks.
		return new Text_EditText(this);
	}

	@Override
	protected void configureView()
	{
		super.configureView();
		updateText();
		updateTextColor();
		updateTextSize();
		updateMinMaxLines();
		updateEditable();
		updateHintText();
		updateHintTextColor();
	}

	@Override
	protected PointF resolvePosition()
	{
		Text_EditText editText = (Text_EditText)view;

		// override minWidth/maxWidth with resolved values
		int minWidthResolved = (int)resolveWidthOrHeight(minWidth, false, 0.0f);
		// Compared first because TextView.setMinWidth and setMaxWidth request a new layout on
		// every call, even for an equal value.
		if (minWidthResolved != editText.getMinWidth())
			editText.setMinWidth(minWidthResolved);
		// If the fallback comes back unchanged, (float)Integer.MAX_VALUE is 2147483648.0f, and the
		// int cast saturates it back to 2147483647, leaving the width effectively unbounded.
		int maxWidthResolved = (int)resolveWidthOrHeight(maxWidth, false, (float)Integer.MAX_VALUE);
		if (maxWidthResolved != editText.getMaxWidth())
			editText.setMaxWidth(maxWidthResolved);

		return super.resolvePosition();
	}

	@Override
	public void layout()
	{
		super.layout();

		if (initialFocus)
		{
			// Cleared before focusing, so a later layout, such as the one setMinWidth runs, does
			// not refocus the field and reopen the keyboard.
			initialFocus = false;
			focusAndShowKeyboard();
		}
	}

	private void focusAndShowKeyboard()
	{
		view.requestFocus();
		gadgetContainerRelativeLayout.elrolorRfidActivity.showKeyboard(view);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		if (view != null)
			updateText();
	}

	private void updateText()
	{
		// The watcher then overwrites the text field with what the view holds, so after
		// setText(key) getText returns the localized string rather than the key; once the gadget
		// is initialized, this also fires the changed callback.
		String localizedText = ElrolorRfidApp.javascript().getLocalizedString(text);
		Text_EditText editText = (Text_EditText)view;
		editText.setText(localizedText);
	}

	public String getTextColor()
	{
		return textColor;
	}

	public void setTextColor(String textColor)
	{
		this.textColor = textColor;
		if (view != null)
			updateTextColor();
	}

	private void updateTextColor()
	{
		int textColorToUse = ElrolorRfidUtil.parseColorString(textColor, UgiUiUtil.NULL_COLOR);
		Text_EditText editText = (Text_EditText)view;
		// Goes through the view's override, so a NULL_COLOR result falls back to the theme's text
		// color in updateThemeColors.
		editText.setTextColorOnBackgroundOverride(textColorToUse);
	}

	public int getTextSize()
	{
		return textSize;
	}

	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
		if (view != null)
			updateTextSize();
	}

	private void updateTextSize()
	{
		((Text_EditText)view).setTextSize(textSize);
	}

	public int getMinLines()
	{
		return minLines;
	}

	public void setMinLines(int minLines)
	{
		this.minLines = minLines;
		if (view != null)
			updateMinMaxLines();
	}

	public int getMaxLines()
	{
		return maxLines;
	}

	public void setMaxLines(int maxLines)
	{
		this.maxLines = maxLines;
		if (view != null)
			updateMinMaxLines();
	}

	private void updateMinMaxLines()
	{
		Text_EditText editText = (Text_EditText)view;

		// For example, maxLines 1 gives single-line mode, while any other value, including the
		// default 1000, allows multiple lines.
		editText.setSingleLine(this.maxLines == 1);

		// Applied after setSingleLine, which resets the line limits itself, so the stored minimum
		// and maximum take effect.
		editText.setMinLines(this.minLines);
		editText.setMaxLines(this.maxLines);
	}

	public Object getMinWidth()
	{
		return minWidth;
	}

	public void setMinWidth(Object minWidth)
	{
		Javascript.releaseIfV8Object(this.minWidth);
		this.minWidth = Javascript.twinIfV8Object(minWidth);
		// Widths reach the view only inside resolvePosition, so a full layout runs here instead of
		// a single update call.
		if (view != null)
			layout();
	}

	public Object getMaxWidth()
	{
		return maxWidth;
	}

	public void setMaxWidth(Object maxWidth)
	{
		Javascript.releaseIfV8Object(this.maxWidth);
		this.maxWidth = Javascript.twinIfV8Object(maxWidth);
		if (view != null)
			layout();
	}

	public boolean getEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		if (view != null)
			updateEditable();
	}

	private void updateEditable()
	{
		Text_EditText editText = (Text_EditText)view;
		// Turning editing off with setFocusable(false) also clears touch-mode focusability, so the
		// field cannot take focus.
		if (editable)
		{
			editText.setFocusableInTouchMode(true);
		}
		else
		{
			editText.setFocusable(false);
		}
	}

	public String getHintText()
	{
		return hintText;
	}

	public void setHintText(String hintText)
	{
		this.hintText = hintText;
		if (view != null)
			updateHintText();
	}

	private void updateHintText()
	{
		String localizedHintText = ElrolorRfidApp.javascript().getLocalizedString(hintText);
		Text_EditText editText = (Text_EditText)view;
		editText.setHint(localizedHintText);
	}

	public String getHintTextColor()
	{
		return hintTextColor;
	}

	public void setHintTextColor(String hintTextColor)
	{
		this.hintTextColor = hintTextColor;
		if (view != null)
			updateHintTextColor();
	}

	private void updateHintTextColor()
	{
		// Unlike the text color, the fallback here is a fixed gray rather than NULL_COLOR, because
		// the hint color goes straight to setHintTextColor with no override step.
		int hintTextColorToUse = ElrolorRfidUtil.parseColorString(hintTextColor, Color.parseColor("#888888"));
		Text_EditText editText = (Text_EditText)view;
		editText.setHintTextColor(hintTextColorToUse);
	}

	public Object getChanged()
	{
		return changed;
	}

	public void setChanged(Object changed)
	{
		Javascript.releaseIfV8Object(this.changed);
		// Only stored; the watcher reads the field on each edit.
		this.changed = Javascript.twinIfV8Object(changed);
	}

	public Object getSingleLineEnterPressed()
	{
		return this.singleLineEnterPressed;
	}

	public void setSingleLineEnterPressed(Object singleLineEnterPressed)
	{
		Javascript.releaseIfV8Object(this.singleLineEnterPressed);
		this.singleLineEnterPressed = Javascript.twinIfV8Object(singleLineEnterPressed);
	}

	public boolean getInitialFocus()
	{
		return initialFocus;
	}

	public void setInitialFocus(boolean initialFocus)
	{
		// Only stored; the next layout call acts on it, whereas focus moves focus at any other
		// time.
		this.initialFocus = initialFocus;
	}

	/**
	 * Reached from the proxy's focus method, which lets a script focus the field and show the
	 * keyboard on demand.
	 */
	private void focus()
	{
		focusAndShowKeyboard();
	}

	// JavaScript proxy methods

	public static class _elrolor_ui_Gadget_Text extends Javascript.proxy
	{
		/**
		 * Resolves the script's this object to its Text gadget for every proxy method below.
		 */
		private Text getTextGadget(V8Object obj)
		{
			return (Text)Javascript.getAssociatedObject(obj);
		}

		public String getText(V8Object v8This)
		{
			return getTextGadget(v8This).getText();
		}

		public void setText(V8Object v8This, String text)
		{
			getTextGadget(v8This).setText(text);
		}

		public String getTextColor(V8Object v8This)
		{
			return getTextGadget(v8This).getTextColor();
		}

		public void setTextColor(V8Object v8This, String colorString)
		{
			getTextGadget(v8This).setTextColor(colorString);
		}

		public int getTextSize(V8Object v8This)
		{
			return getTextGadget(v8This).getTextSize();
		}

		public void setTextSize(V8Object v8This, int textSize)
		{
			getTextGadget(v8This).setTextSize(textSize);
		}

		public int getMinLines(V8Object v8This)
		{
			return getTextGadget(v8This).getMinLines();
		}

		public void setMinLines(V8Object v8This, int minLines)
		{
			getTextGadget(v8This).setMinLines(minLines);
		}

		public int getMaxLines(V8Object v8This)
		{
			return getTextGadget(v8This).getMaxLines();
		}

		public void setMaxLines(V8Object v8This, int maxLines)
		{
			getTextGadget(v8This).setMaxLines(maxLines);
		}

		public Object getMinWidth(V8Object v8This)
		{
			return getTextGadget(v8This).getMinWidth();
		}

		public void setMinWidth(V8Object v8This, Object minWidth)
		{
			getTextGadget(v8This).setMinWidth(minWidth);
		}

		public Object getMaxWidth(V8Object v8This)
		{
			return getTextGadget(v8This).getMaxWidth();
		}

		public void setMaxWidth(V8Object v8This, Object maxWidth)
		{
			getTextGadget(v8This).setMaxWidth(maxWidth);
		}

		public boolean getEditable(V8Object v8This)
		{
			return getTextGadget(v8This).getEditable();
		}

		public void setEditable(V8Object v8This, boolean editable)
		{
			getTextGadget(v8This).setEditable(editable);
		}

		public String getHintText(V8Object v8This)
		{
			return getTextGadget(v8This).getHintText();
		}

		public void setHintText(V8Object v8This, String hintText)
		{
			getTextGadget(v8This).setHintText(hintText);
		}

		public String getHintTextColor(V8Object v8This)
		{
			return getTextGadget(v8This).getHintTextColor();
		}

		public void setHintTextColor(V8Object v8This, String colorString)
		{
			getTextGadget(v8This).setHintTextColor(colorString);
		}

		public Object getChanged(V8Object v8This)
		{
			// A twin is handed to the script, so releasing it there leaves the gadget's own handle
			// intact.
			return Javascript.twinIfV8Object(getTextGadget(v8This).getChanged());
		}

		public void setChanged(V8Object v8This, V8Function changeListener)
		{
			getTextGadget(v8This).setChanged(changeListener);
		}

		public Object getSingleLineEnterPressed(V8Object v8This)
		{
			return Javascript.twinIfV8Object(getTextGadget(v8This).getSingleLineEnterPressed());
		}

		public void setSingleLineEnterPressed(V8Object v8This, V8Function enterListener)
		{
			getTextGadget(v8This).setSingleLineEnterPressed(enterListener);
		}

		public boolean getInitialFocus(V8Object v8This)
		{
			return getTextGadget(v8This).getInitialFocus();
		}

		public void setInitialFocus(V8Object v8This, boolean initialFocus)
		{
			getTextGadget(v8This).setInitialFocus(initialFocus);
		}

		public void focus(V8Object v8This)
		{
			getTextGadget(v8This).focus();
		}
	}

	/**
	 * As an inner class, its listeners read changed and singleLineEnterPressed from the enclosing
	 * gadget at event time; it meets UgiThemeColored by recoloring itself in updateThemeColors.
	 */
	private class Text_EditText extends android.widget.EditText implements UgiUiUtil.UgiThemeColored
	{
		private Text textGadget;
		/**
		 * NULL_COLOR means no override, so updateThemeColors uses the theme's text color.
		 */
		private int textColorOnBackgroundOverride = UgiUiUtil.NULL_COLOR;

		public Text_EditText(Text textGadget)
		{
			super(textGadget.gadgetContainerRelativeLayout.elrolorRfidActivity);
			this.textGadget = textGadget;

			this.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String changedText = s.toString();
					// Keeps the gadget's text in step with the view on every edit, whether typed
					// or set from code, before any callback runs.
					textGadget.text = changedText;
					// The callback fires only once the gadget is initialized and a callback is
					// set, but the text is recorded either way.
					if (Text.this.isInitialized() && changed != null)
					{
						ElrolorRfidApp.javascript().callFunction((V8Function)changed, changedText);
					}
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

			// the <Enter> key on a single line text calls the JavaScript singleLineEnterPressed function
			final EditText editText = this;
			this.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// see EditorInfo.java
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						// Read from the view at the moment of the action, matching what the
						// watcher has already stored.
						String changedText = editText.getText().toString();

						// Fires only for IME_ACTION_DONE; other actions such as Next or Go pass
						// through without calling the script.
						if (Text.this.isInitialized() && singleLineEnterPressed != null)
						{
							ElrolorRfidApp.javascript().callFunction((V8Function)singleLineEnterPressed, changedText);
						}
					}

					// false - standard text editor behavior
					// true - swallows the system's default behavior, event
					return false;
				}
			});
		}

		public int getTextColorOnBackgroundOverride()
		{
			return textColorOnBackgroundOverride;
		}

		public void setTextColorOnBackgroundOverride(int textColorOnBackgroundOverride)
		{
			this.textColorOnBackgroundOverride = textColorOnBackgroundOverride;
			updateThemeColors();
		}

		@Override
		public void updateThemeColors()
		{
			// For example, an override of 0xFFFF0000 is used as is, while an override of
			// NULL_COLOR defers to UgiUiUtil.getTextColorOnBackgroundToUse().
			int textColorOnBackgroundToUse = textColorOnBackgroundOverride != UgiUiUtil.NULL_COLOR? textColorOnBackgroundOverride : UgiUiUtil.getTextColorOnBackgroundToUse();
			Ugi.log("Text.updateThemeColors: textColorOnBackgroundOverride = " + textColorOnBackgroundOverride +
					", UgiUiUtil.getTextColorOnBackgroundToUse() = " + UgiUiUtil.getTextColorOnBackgroundToUse() +
					" >>> textColorOnBackgroundToUse = " + textColorOnBackgroundToUse);
			setTextColor(textColorOnBackgroundToUse);
		}

		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
		{
			// The rectangle is the view's bounds in its parent's coordinates; for example, x 10, y
			// 200, width 300 and height 40 give (10, 200, 310, 240).
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

			// keep the focused view visible; clear the forced area when focus is lost
			RectF area = new RectF(Text.this.view.getX(), Text.this.view.getY(), Text.this.view.getX() + Text.this.view.getWidth(), Text.this.view.getY() + Text.this.view.getHeight());
			Text.this.gadgetContainerRelativeLayout.scrollToForceVisible(gainFocus? area : null);
		}
	}
}
