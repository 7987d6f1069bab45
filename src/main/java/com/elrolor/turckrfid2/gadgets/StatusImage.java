/*
 * Wraps a UgiStatusImageView as a gadget with three script-settable properties: a color string and
 * two flags. Each setter stores its value and updates the view only once it exists, and
 * configureView applies all three after the view is built. The nested proxy resolves the script's
 * this object to the gadget and forwards each call.
 */
package com.elrolor.turckrfid2.gadgets;

import android.view.View;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.UgiStatusImageView;
import com.nordalio.api.UgiUiUtil;

public class StatusImage extends Gadget
{
	private String color;
	/**
	 * Both flags default to false, and their update methods copy them to the view unchanged.
	 */
	private boolean displayVersionInfoOnTouch;
	private boolean hideOnPD67;

	/**
	 * Unlike SegmentedControl, the view is created directly on the activity with no style wrapper.
	 */
	@Override
	public View createView()
	{
		// Android:  instantiate our UgiStatusImageView instance
		return new UgiStatusImageView(gadgetContainerRelativeLayout.elrolorRfidActivity, null);
	}

	@Override
	protected void configureView()
	{
		super.configureView();
		updateColor();
		updateDisplayVersionInfoOnTouch();
		updateHideOnPD67();
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
		if (view != null)
			updateColor();
	}

	private void updateColor()
	{
		int colorToUse = ElrolorRfidUtil.parseColorString(color, UgiUiUtil.NULL_COLOR);
		// A result of NULL_COLOR is skipped rather than applied, so the view keeps whatever color
		// it already has.
		if (colorToUse != UgiUiUtil.NULL_COLOR)
			((UgiStatusImageView)view).setColor(colorToUse);
	}

	public boolean isDisplayVersionInfoOnTouch()
	{
		return displayVersionInfoOnTouch;
	}

	public void setDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch)
	{
		this.displayVersionInfoOnTouch = displayVersionInfoOnTouch;
		if (view != null)
			updateDisplayVersionInfoOnTouch();
	}

	private void updateDisplayVersionInfoOnTouch()
	{
		((UgiStatusImageView)view).setDisplayVersionInfoOnTouch(displayVersionInfoOnTouch);
	}

	public boolean isHideOnPD67()
	{
		return hideOnPD67;
	}

	public void setHideOnPD67(boolean hideOnPD67)
	{
		this.hideOnPD67 = hideOnPD67;
		if (view != null)
			updateHideOnPD67();
	}

	private void updateHideOnPD67()
	{
		((UgiStatusImageView)view).setHideOnPD67(hideOnPD67);
	}

	// JavaScript proxy methods

	public static class _elrolor_ui_Gadget_StatusImage extends Javascript.proxy
	{
		/**
		 * Resolves the script's this object to its StatusImage; a V8 object tied to another gadget
		 * type would fail this cast with a ClassCastException.
		 */
		private StatusImage getStatusImageGadget(V8Object obj)
		{
			return (StatusImage)Javascript.getAssociatedObject(obj);
		}

		public String getColor(V8Object v8This)
		{
			return getStatusImageGadget(v8This).getColor();
		}

		public void setColor(V8Object v8This, String colorString)
		{
			getStatusImageGadget(v8This).setColor(colorString);
		}

		public boolean isDisplayVersionInfoOnTouch(V8Object v8This)
		{
			return getStatusImageGadget(v8This).isDisplayVersionInfoOnTouch();
		}

		public void setDisplayVersionInfoOnTouch(V8Object v8This, boolean value)
		{
			getStatusImageGadget(v8This).setDisplayVersionInfoOnTouch(value);
		}

		public boolean isHideOnPD67(V8Object v8This)
		{
			return getStatusImageGadget(v8This).isHideOnPD67();
		}

		public void setHideOnPD67(V8Object v8This, boolean value)
		{
			getStatusImageGadget(v8This).setHideOnPD67(value);
		}
	}
}
