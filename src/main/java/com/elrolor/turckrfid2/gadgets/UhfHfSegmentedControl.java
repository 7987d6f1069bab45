/*
 * Ties a two-segment control to the shared hf setting: picking a segment sets the flag and saves
 * the settings, and each settings save reselects the segment that matches the flag. The save
 * listener is registered when the view is created and removed when the gadget is released.
 */
package com.elrolor.turckrfid2.gadgets;

import android.view.View;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.UgiSegmentedControl;

/** Shows the current protocol and allows the user to switch protocols. */
public class UhfHfSegmentedControl extends SegmentedControl
{
	/** Listens for settings saves to update the selection in the UHF/HF segmented control. */
	private Runnable settingsSaveListener;

	/** Constructor. */
	public UhfHfSegmentedControl() { setVisibility("hasHF"); }

	@Override
	public View createView()
	{
		View segmentedControl = super.createView();
		// The returned listener handle is kept so releaseJsObject can remove this same
		// registration.
		settingsSaveListener = ElrolorRfidApp.settings().addOnSaveListener(this::updateInitialSelection);
		return segmentedControl;
	}

	@Override public void releaseJsObject()
	{
		super.releaseJsObject();
		ElrolorRfidApp.settings().removeOnSaveListener(settingsSaveListener);
	}

	@Override protected void callChangeListener(int selectedIndex)
	{
		ElrolorRfidApp.settings().hf = (selectedIndex == 1);
		ElrolorRfidApp.settings().save();
	}

	@Override protected void updateSegments() {
		((UgiSegmentedControl)view).setSegments(new String[] { ElrolorRfidApp.app().getString(R.string.UHF), ElrolorRfidApp.app().getString(R.string.HF) }, false);
	}

	/**
	 * Index 1 is HF and 0 is UHF, matching the segment order set in updateSegments.
	 */
	@Override protected void updateInitialSelection()
		{ ((UgiSegmentedControl)view).setSelectedIndex(ElrolorRfidApp.settings().hf ? 1 : 0, false); }
}
