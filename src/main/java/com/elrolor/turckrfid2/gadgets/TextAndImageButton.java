package com.elrolor.turckrfid2.gadgets;

import android.graphics.PointF;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.UgiButton;
import com.nordalio.api.UgiUiUtil;

/** Represents a button with both an image and a text label. */
public class TextAndImageButton extends Gadget
{
	/** Text to display within the button. */
	private String text;

	/** The color of the button. */
	private String buttonColor;

	/** The color of the button when pressed. */
	private String buttonPressedColor;

	/** An image to display, in whatever format Javascript::getImage() accepts. */
	private Object imageObject;

	/** JavaScript function to run on a single-click, or null. */
	private Object click;

	/** JavaScript function to run on a long-click, or null. */
	private Object longClick;

	/** The image button that appears above the text button. */
	private android.widget.ImageButton imageButton;

	/** The button containing the text. */
	private UgiButton textButton;

	/**
	 * The three JavaScript handles held by this gadget are released before the base class releases
	 * its own object.
	 */
	@Override public void releaseJsObject()
	{
		Javascript.releaseIfV8Object(imageObject);
		Javascript.releaseIfV8Object(click);
		Javascript.releaseIfV8Object(longClick);
		super.releaseJsObject();
	}

	@Override public View createView()
	{
		imageButton = new android.widget.ImageButton(
			new ContextThemeWrapper(gadgetContainerRelativeLayout.elrolorRfidActivity, R.style.TextAndImageButtonImageButton), null, 0);

		textButton = UgiButton.create(
			gadgetContainerRelativeLayout.elrolorRfidActivity, null, 0, R.style.UgiButton_TextAndImageButtonTextButton);

		// One listener serves both buttons, so tapping either the image or the text runs the same
		// function.
		View.OnClickListener onClickListener = v ->
		{
			// The field is read when the click happens, so a setClick after createView takes
			// effect without rewiring. A stored value that is not a V8Function fails this cast at
			// click time.
			if (click != null)
				ElrolorRfidApp.javascript().callFunction((V8Function) click);
		};
		imageButton.setOnClickListener(onClickListener);
		textButton.setOnClickListener(onClickListener);

		View.OnLongClickListener onLongClickListener = v ->
		{
			if (longClick != null)
				ElrolorRfidApp.javascript().callFunction((V8Function) longClick);

			// The long click is always reported as consumed, even when no callback is set
			return true;
		};
		// Returning true tells Android the press is consumed, so no single click is delivered
		// after a long press.
		imageButton.setOnLongClickListener(onLongClickListener);
		textButton.setOnLongClickListener(onLongClickListener);

		// Stack the image button above the text button in a linear layout.
		LinearLayout linearLayout = new LinearLayout(gadgetContainerRelativeLayout.elrolorRfidActivity);
		linearLayout.addView(imageButton);
		linearLayout.addView(textButton);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return linearLayout;
	}

	@Override protected void configureView()
	{
		// Base configuration runs first. Then the image, text and colors are applied from fields
		// that may have been set before the view existed.
		super.configureView();
		updateImage();
		updateText();
		updateButtonColor();
		updateButtonPressedColor();
	}

	@Override public void layout()
	{
		// Both buttons are centered horizontally, with the text directly under the image. For a
		// 200-wide view and a 120-wide image, the image x is 40. Integer division drops half
		// pixels.
		imageButton.setX((view.getWidth() - imageButton.getWidth()) / 2);
		imageButton.setY(0);
		textButton.setX((view.getWidth() - textButton.getWidth()) / 2);
		textButton.setY(imageButton.getHeight());
		super.layout();
	}

	@Override protected PointF getPreferredCenter()
	{
		// The preferred center is the middle of the image, not of the whole gadget. An image 80
		// high gives y 40.
		return new PointF(view.getWidth() / 2, imageButton.getHeight() / 2);
	}

	///// Field accessors /////

	/**
	 * Gets the text of the button.
	 * @returns the text of the button.
	 */
	public String getText()
		{ return text; }

	/**
	 * Sets the text of the button.
	 * @param text the text of the button, localized before display.
	 */
	public void setText(String text)
	{
		this.text = text;
		// Before createView no buttons exist, so the value is only stored. configureView applies
		// it once the view is built. The other setters follow the same rule.
		if (view != null)
			updateText();
	}

	/** Updates the text of the button.*/
	private void updateText()
		{ textButton.setText(ElrolorRfidApp.javascript().getLocalizedString(text)); }

	/**
	 * Gets the color of the button.
	 * @returns the possibly null color string.
	 */
	public String getButtonColor()
		{ return buttonColor; }

	/**
	 * Sets the color of the button.
	 * @param buttonColor the possibly null color string to set.
	 */
	public void setButtonColor(String buttonColor)
	{
		this.buttonColor = buttonColor;
		if (view != null)
			updateButtonColor();
	}

	/** Updates the color of the button.*/
	private void updateButtonColor()
		{ textButton.setButtonColorOverride(ElrolorRfidUtil.parseColorString(buttonColor, UgiUiUtil.NULL_COLOR)); }

	/**
	 * Gets the color of the button when pressed.
	 * @returns the possibly null color string.
	 */
	public String getButtonPressedColor()
		{ return buttonPressedColor; }

	/**
	 * Sets the color of the button when pressed.
	 * @param buttonPressedColor the possibly null color string to set.
	 */
	public void setButtonPressedColor(String buttonPressedColor)
	{
		this.buttonPressedColor = buttonPressedColor;
		if (view != null)
			updateButtonPressedColor();
	}

	/** Updates the color of the button when pressed. */
	private void updateButtonPressedColor()
	{
		textButton.setButtonPressedColorOverride(
			ElrolorRfidUtil.parseColorString(buttonPressedColor, UgiUiUtil.NULL_COLOR));
	}

	/**
	 * Gets the object specifying the button's image.
	 * @returns an object to pass to Javascript::getImage() to compute the button image, or null.
	 */
	public Object getImageObject()
		{ return imageObject; }

	/**
	 * Sets the object specifying the button's image.
	 * @param imageObject an object to pass to Javascript::getImage() to compute the button image, or null.
	 */
	public void setImageObject(Object imageObject)
	{
		// The old handle is released before the new one is stored. Each field therefore holds at
		// most one handle, which releaseJsObject frees.
		Javascript.releaseIfV8Object(this.imageObject);
		this.imageObject = Javascript.twinIfV8Object(imageObject);
		if (view != null)
			updateImage();
	}

	/** Updates the button's image, using a generic image when none is set. */
	private void updateImage()
	{
		// When no image object is set, the generic button drawable is used. The drawable arrives
		// through the setImageDrawable callback.
		ElrolorRfidApp.javascript().getImage(
			imageObject != null ? imageObject : "@drawable/generic_button", bitmapScaleFactor, imageButton::setImageDrawable);
	}

	/**
	 * Gets the Javascript function to run on a single-click.
	 * @returns the Javascript function to run on a single-click, or null.
	 */
	public Object getClick()
		{ return click; }

	/**
	 * Sets the Javascript function to run on a single-click.
	 * @param clickFunction the Javascript function to run on a single-click, or null.
	 */
	public void setClick(Object clickFunction)
	{
		// This uses the same release-then-store order as setImageObject. The shared listener picks
		// up the new value on the next click.
		Javascript.releaseIfV8Object(click);
		click = Javascript.twinIfV8Object(clickFunction);
	}

	/**
	 * Gets the Javascript function to run on a long-click.
	 * @returns the Javascript function to run on a long-click, or null.
	 */
	public Object getLongClick()
		{ return longClick; }

	/**
	 * Sets the Javascript function to run on a long-click.
	 * @param longClickFunction the Javascript function to run on a long-click, or null.
	 */
	public void setLongClick(Object longClickFunction)
	{
		Javascript.releaseIfV8Object(longClick);
		longClick = Javascript.twinIfV8Object(longClickFunction);
	}

	/** Javascript interface to this gadget. */
	@SuppressWarnings("unused") public static class _elrolor_ui_Gadget_TextAndImageButton extends Javascript.proxy
	{
		private TextAndImageButton getTextAndImageButtonGadget(V8Object v8This)
			{ return (TextAndImageButton)Javascript.getAssociatedObject(v8This); }
		public String getText(V8Object v8This)
			{ return getTextAndImageButtonGadget(v8This).getText(); }
		public void setText(V8Object v8This, String text)
			{ getTextAndImageButtonGadget(v8This).setText(text); }
		public String getButtonColor(V8Object v8This)
			{ return getTextAndImageButtonGadget(v8This).getButtonColor(); }
		public void setButtonColor(V8Object v8This, String buttonColor)
			{ getTextAndImageButtonGadget(v8This).setButtonColor(buttonColor); }
		public String getButtonPressedColor(V8Object v8This)
			{ return getTextAndImageButtonGadget(v8This).getButtonPressedColor(); }
		public void setButtonPressedColor(V8Object v8This, String buttonPressedColor)
			{ getTextAndImageButtonGadget(v8This).setButtonPressedColor(buttonPressedColor); }
		/**
		 * The value is twinned so the script gets a handle separate from the one this gadget keeps
		 * and later releases.
		 */
		public Object getImage(V8Object v8This)
			{ return Javascript.twinIfV8Object(getTextAndImageButtonGadget(v8This).getImageObject()); }
		public void setImage(V8Object v8This, Object imageObject)
			{ getTextAndImageButtonGadget(v8This).setImageObject(imageObject); }
		public Object getClick(V8Object v8This)
			{ return Javascript.twinIfV8Object(getTextAndImageButtonGadget(v8This).getClick()); }
		public void setClick(V8Object v8This, V8Function clickFunction)
			{ getTextAndImageButtonGadget(v8This).setClick(clickFunction); }
		public Object getLongClick(V8Object v8This)
			{ return Javascript.twinIfV8Object(getTextAndImageButtonGadget(v8This).getLongClick()); }
		public void setLongClick(V8Object v8This, V8Function longClickFunction)
			{ getTextAndImageButtonGadget(v8This).setLongClick(longClickFunction); }
	}
}
