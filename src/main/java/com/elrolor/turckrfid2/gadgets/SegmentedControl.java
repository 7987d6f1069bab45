/*
 * Wraps a UgiSegmentedControl as a gadget that a script drives through the nested proxy, whose
 * methods find the gadget for a V8 object and forward to its getters and setters. Each setter
 * stores its value and, once the view exists, pushes it straight to the control. configureView
 * pushes the stored segments, selection and three colors in one pass, so values set before the
 * view exists take effect then. Segment titles and the change callback are V8 values held as twins
 * and released in releaseJsObject, and the control's index-changed listener calls the script
 * callback with the new index.
 */
package com.elrolor.turckrfid2.gadgets;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.UgiSegmentedControl;
import com.nordalio.api.UgiUiUtil;

public class SegmentedControl extends Gadget
{
	/**
	 * Color strings as the script supplied them; each is parsed by parseColorString, with
	 * UgiUiUtil.NULL_COLOR as the fallback argument, only when it is pushed to the view.
	 */
	private String themeColor, textColorOnThemeColor, textColorOnBackground;
	/**
	 * Script-side values held as twinned handles; the setters release the previous handle, and
	 * releaseJsObject releases whatever is held at the end.
	 */
	private Object segments;
	private int initialSelection = 0;
	private Object change;

	@Override
	public View createView()
	{
		// Android:  instantiate our UgiSegmentedControl instance, themed with the UgiSegmentedControl style
		Context contextWithTheme = new ContextThemeWrapper(gadgetContainerRelativeLayout.getContext(), R.style.UgiSegmentedControl);
		// Built on the themed context so the control takes its attributes from the
		// UgiSegmentedControl style rather than from the container's plain context.
		UgiSegmentedControl view = new UgiSegmentedControl(contextWithTheme, null);

		// Selection changes made on the control are forwarded to the script through
		// callChangeListener with the new index.
		view.setSelectedIndexChangedListener((int index) -> {
			callChangeListener(index);
		});

		return view;
	}

	@Override
	public void releaseJsObject()
	{
		// Frees the twins taken in setSegments and setChange before the base class releases its
		// own objects.
		Javascript.releaseIfV8Object(segments);
		Javascript.releaseIfV8Object(change);
		super.releaseJsObject();
	}

	protected void callChangeListener(int index)
	{
		// With no callback set, selection changes are ignored; the cast relies on the proxy setter
		// accepting only a V8Function.
		if (change != null)
		{
			ElrolorRfidApp.javascript().callFunction((V8Function) change, index);
		}
	}

	@Override
	protected void configureView()
	{
		super.configureView();
		// Segments go in before the initial selection, so setSelectedIndex is applied against the
		// current titles rather than whatever the control held before.
		updateSegments();
		updateInitialSelection();
		updateThemeColor();
		updateTextColorOnThemeColor();
		updateTextColorOnBackground();
	}

	public Object getSegments()
	{
		return segments;
	}

	public void setSegments(Object segments)
	{
		// The old handle is released first and a twin of the argument is stored, so the caller can
		// still release its own handle; titles are rebuilt only once a view exists.
		Javascript.releaseIfV8Object(this.segments);
		this.segments = Javascript.twinIfV8Object(segments);
		if (view != null)
			updateSegments();
	}

	protected void updateSegments()
	{
		UgiSegmentedControl view = (UgiSegmentedControl)this.view;

		// getLocalizedStringArray releases an array it accepts, so it is given a twin and the
		// gadget keeps its own handle until releaseJsObject.
		Object segmentsTwin = Javascript.twinIfV8Object(segments);
		String[] titles = ElrolorRfidApp.javascript().getLocalizedStringArray(segmentsTwin);
		Javascript.releaseIfV8Object(segmentsTwin);
		// When localization yields no array, the control keeps the titles it already shows.
		if (titles != null)
			view.setSegments(titles, false);
	}

	public int getInitialSelection()
	{
		return initialSelection;
	}

	public void setInitialSelection(int initialSelection)
	{
		this.initialSelection = initialSelection;
		if (view != null)
			updateInitialSelection();
	}

	protected void updateInitialSelection()
	{
		 ((UgiSegmentedControl)view).setSelectedIndex(initialSelection, false);
	}

	public Object getChange()
	{
		return change;
	}

	public void setChange(Object change)
	{
		Javascript.releaseIfV8Object(this.change);
		// Only stored: the callback is read each time the control reports a change, so no view
		// update is needed.
		this.change = Javascript.twinIfV8Object(change);
	}

	public String getThemeColor()
	{
		return themeColor;
	}

	public void setThemeColor(String themeColor)
	{
		this.themeColor = themeColor;
		if (view != null)
			updateThemeColor();
	}

	private void updateThemeColor()
	{
		// Unlike StatusImage, the parsed value is passed on even when it equals NULL_COLOR.
		int themeColorToUse = ElrolorRfidUtil.parseColorString(themeColor, UgiUiUtil.NULL_COLOR);
		((UgiSegmentedControl)view).setThemeColorOverride(themeColorToUse);
	}

	public String getTextColorOnThemeColor()
	{
		return textColorOnThemeColor;
	}

	public void setTextColorOnThemeColor(String textColorOnThemeColor)
	{
		this.textColorOnThemeColor = textColorOnThemeColor;
		if (view != null)
			updateTextColorOnThemeColor();
	}

	private void updateTextColorOnThemeColor()
	{
		int textColorOnThemeColorToUse = ElrolorRfidUtil.parseColorString(textColorOnThemeColor, UgiUiUtil.NULL_COLOR);
		((UgiSegmentedControl)view).setTextColorOnThemeColorOverride(textColorOnThemeColorToUse);
	}

	public String getTextColorOnBackground()
	{
		return textColorOnBackground;
	}

	public void setTextColorOnBackground(String textColorOnBackground)
	{
		this.textColorOnBackground = textColorOnBackground;
		if (view != null)
			updateTextColorOnBackground();
	}

	private void updateTextColorOnBackground()
	{
		int textColorOnBackgroundToUse = ElrolorRfidUtil.parseColorString(textColorOnBackground, UgiUiUtil.NULL_COLOR);
		((UgiSegmentedControl)view).setTextColorOnBackgroundOverride(textColorOnBackgroundToUse);
	}

	// JavaScript proxy methods

	public static class _elrolor_ui_Gadget_SegmentedControl extends Javascript.proxy
	{
		/**
		 * Maps the script's this object back to the Java gadget that every proxy method below
		 * forwards to.
		 */
		private SegmentedControl getSegmentedControlGadget(V8Object obj)
		{
			return (SegmentedControl)Javascript.getAssociatedObject(obj);
		}

		public Object getSegments(V8Object v8This)
		{
			// A fresh twin is returned, so the script's handle is independent of the one the
			// gadget keeps and releases later.
			return Javascript.twinIfV8Object(getSegmentedControlGadget(v8This).getSegments());
		}

		public void setSegments(V8Object v8This, Object segments)
		{
			getSegmentedControlGadget(v8This).setSegments(segments);
		}

		public int getInitialSelection(V8Object v8This)
		{
			return getSegmentedControlGadget(v8This).getInitialSelection();
		}

		public void setInitialSelection(V8Object v8This, int initialSelection)
		{
			getSegmentedControlGadget(v8This).setInitialSelection(initialSelection);
		}

		public Object getChange(V8Object v8This)
		{
			return Javascript.twinIfV8Object(getSegmentedControlGadget(v8This).getChange());
		}

		/**
		 * Typed as V8Function, which is what callChangeListener later casts the stored value to.
		 */
		public void setChange(V8Object v8This, V8Function changeListener)
		{
			getSegmentedControlGadget(v8This).setChange(changeListener);
		}

		public String getThemeColor(V8Object v8This)
		{
			return getSegmentedControlGadget(v8This).getThemeColor();
		}

		public void setThemeColor(V8Object v8This, String colorString)
		{
			getSegmentedControlGadget(v8This).setThemeColor(colorString);
		}

		public String getTextColorOnThemeColor(V8Object v8This)
		{
			return getSegmentedControlGadget(v8This).getTextColorOnThemeColor();
		}

		public void setTextColorOnThemeColor(V8Object v8This, String colorString)
		{
			getSegmentedControlGadget(v8This).setTextColorOnThemeColor(colorString);
		}

		public String getTextColorOnBackground(V8Object v8This)
		{
			return getSegmentedControlGadget(v8This).getTextColorOnBackground();
		}

		public void setTextColorOnBackground(V8Object v8This, String colorString)
		{
			getSegmentedControlGadget(v8This).setTextColorOnBackground(colorString);
		}
	}
}
