package com.elrolor.turckrfid2.gadgets;

import android.view.View;
import android.widget.LinearLayout;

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
	private java.lang.Object imageObject;

	/** JavaScript function to run on a single-click, or null. */
	private java.lang.Object click;

	/** JavaScript function to run on a long-click, or null. */
	private java.lang.Object longClick;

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
			new android.view.ContextThemeWrapper(gadgetContainerRelativeLayout.elrolorRfidActivity, R.style.TextAndImageButtonImageButton), null, 0);

		textButton = UgiButton.create(
			gadgetContainerRelativeLayout.elrolorRfidActivity, null, 0, R.style.UgiButton_TextAndImageButtonTextButton);

		// One listener serves both buttons, so tapping either the image or the text runs the same
		// function.
		android.view.View.OnClickListener onClickListener = v ->
		{
			// The field is read when the click happens, so a setClick after createView takes
			// effect without rewiring. A stored value that is not a V8Function fails this cast at
			// click time.
			if (click != null)
				ElrolorRfidApp.javascript().callFunction((com.eclipsesource.v8.V8Function) click);
		};
		imageButton.setOnClickListener(onClickListener);
		textButton.setOnClickListener(onClickListener);

		android.view.View.OnLongClickListener onLongClickListener = v ->
		{
			if (longClick != null)
				ElrolorRfidApp.javascript().callFunction((com.eclipsesource.v8.V8Function) longClick);

			// The long click is always reported as consumed, even when no callback is set
			return true;
		};
		// Returning true tells Android the press is consumed, so no single click is delivered
		// after a long press.
		imageButton.setOnLongClickListener(onLongClickListener);
		textButton.setOnLongClickListener(onLongClickListener);

		// Stack the image button above the text button in a linear layout.
		android.widget.LinearLayout linearLayout = new android.widget.LinearLayout(gadgetContainerRelativeLayout.elrolorRfidActivity);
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

	@Override protected android.graphics.PointF getPreferredCenter()
	{
		// The preferred center is the middle of the image, not of the whole gadget. An image 80
		// high gives y 40.
		return new android.graphics.PointF(view.getWidth() / 2, imageButton.getHeight() / 2);
	}

	///// Field accessors /////

	/**
	 * Gets the text of the button.
	 * @returns the text of the button.
	 */
	public java.lang.String getText()
		{ return text; }

	/**
	 * Sets the text of the button.
	 * @param text the text of the button, localized before display.
	 */
	public void setText(java.lang.String text)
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
	public java.lang.String getButtonColor()
		{ return buttonColor; }

	/**
	 * Sets the color of the button.
	 * @param buttonColor the possibly null color string to set.
	 */
	public void setButtonColor(java.lang.String buttonColor)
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
	public java.lang.String getButtonPressedColor()
		{ return buttonPressedColor; }

	/**
	 * Sets the color of the button when pressed.
	 * @param buttonPressedColor the possibly null color string to set.
	 */
	public void setButtonPressedColor(java.lang.String buttonPressedColor)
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
	public java.lang.Object getImageObject()
		{ return imageObject; }

	/**
	 * Sets the object specifying the button's image.
	 * @param imageObject an object to pass to Javascript::getImage() to compute the button image, or null.
	 */
	public void setImageObject(java.lang.Object imageObject)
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
	public java.lang.Object getClick()
		{ return click; }

	/**
	 * Sets the Javascript function to run on a single-click.
	 * @param clickFunction the Javascript function to run on a single-click, or null.
	 */
	public void setClick(java.lang.Object clickFunction)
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
	public java.lang.Object getLongClick()
		{ return longClick; }

	/**
	 * Sets the Javascript function to run on a long-click.
	 * @param longClickFunction the Javascript function to run on a long-click, or null.
	 */
	public void setLongClick(java.lang.Object longClickFunction)
	{
		Javascript.releaseIfV8Object(longClick);
		longClick = Javascript.twinIfV8Object(longClickFunction);
	}

	/** Javascript interface to this gadget. */
	@SuppressWarnings("unused") public static class _elrolor_ui_Gadget_TextAndImageButton extends Javascript.proxy
	{
		private TextAndImageButton getTextAndImageButtonGadget(com.eclipsesource.v8.V8Object proxy)
			{ return (TextAndImageButton)Javascript.getAssociatedObject(proxy); }
		public java.lang.String getText(com.eclipsesource.v8.V8Object proxy)
			{ return getTextAndImageButtonGadget(proxy).getText(); }
		public void setText(com.eclipsesource.v8.V8Object proxy, java.lang.String text)
			{ getTextAndImageButtonGadget(proxy).setText(text); }
		public java.lang.String getButtonColor(com.eclipsesource.v8.V8Object proxy)
			{ return getTextAndImageButtonGadget(proxy).getButtonColor(); }
		public void setButtonColor(com.eclipsesource.v8.V8Object proxy, java.lang.String buttonColor)
			{ getTextAndImageButtonGadget(proxy).setButtonColor(buttonColor); }
		public java.lang.String getButtonPressedColor(com.eclipsesource.v8.V8Object proxy)
			{ return getTextAndImageButtonGadget(proxy).getButtonPressedColor(); }
		public void setButtonPressedColor(com.eclipsesource.v8.V8Object proxy, java.lang.String buttonPressedColor)
			{ getTextAndImageButtonGadget(proxy).setButtonPressedColor(buttonPressedColor); }
		/**
		 * The value is twinned so the script gets a handle separate from the one this gadget keeps
		 * and later releases.
		 */
		public java.lang.Object getImage(com.eclipsesource.v8.V8Object proxy)
			{ return Javascript.twinIfV8Object(getTextAndImageButtonGadget(proxy).getImageObject()); }
		public void setImage(com.eclipsesource.v8.V8Object proxy, java.lang.Object imageObject)
			{ getTextAndImageButtonGadget(proxy).setImageObject(imageObject); }
		public java.lang.Object getClick(com.eclipsesource.v8.V8Object proxy)
			{ return com.elrolor.turckrfid2.Javascript.twinIfV8Object(getTextAndImageButtonGadget(proxy).getClick()); }
		public void setClick(com.eclipsesource.v8.V8Object proxy, com.eclipsesource.v8.V8Function clickFunction)
			{ getTextAndImageButtonGadget(proxy).setClick(clickFunction); }
		public java.lang.Object getLongClick(com.eclipsesource.v8.V8Object proxy)
			{ return com.elrolor.turckrfid2.Javascript.twinIfV8Object(getTextAndImageButtonGadget(proxy).getLongClick()); }
		public void setLongClick(com.eclipsesource.v8.V8Object proxy, com.eclipsesource.v8.V8Function longClickFunction)
			{ getTextAndImageButtonGadget(proxy).setLongClick(longClickFunction); }
	}
}
