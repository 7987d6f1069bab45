/*
 * Shows one CSV/JSON choice for clipboard output and saves nothing until the footer's Set button
 * is pressed. A format that is already stored is shown only when the clipboard is the current
 * destination; otherwise the choice starts at csv. Set writes the clipboard destination with the
 * chosen format in one setDestinationKeysAndValues call, saves and returns.
 */
package com.elrolor.turckrfid2.activities;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanConfigureClipboardActivity extends StaticListActivity
	{
	@Override protected void onCreateWithJsObject()
		{
		super.onCreateWithJsObject();
		setTitleText(getString(R.string.ScanConfigureClipboardTitle));
		}

	@Override protected List<StaticListItem> createListItems()
		{
		List<StaticListItem> list= new ArrayList<>();

		// The literal comes first, so a null stored destination gives false instead of throwing.
		final boolean thisIsDestination= "clipboard".equals(ElrolorRfidApp.settings().getDestinationEntry("destination"));

		list.add(new StaticListItem_Choices(getString(R.string.ScanConfigureClipboardTagDataFormat))
			.withDetails(getString(R.string.ScanConfigureClipboardTagDataFormatDetails))
			.withKey("tagDataFormat")
			.withUseSegmentedControl(true)
			.withChoices(new String[] { getString(R.string.CSV), getString(R.string.JSON) })
			.withValues(new String[] { "csv", "json" })
			.withInitialSelection(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("tagDataFormat") : "csv"));

		return list;
		}

	@Override protected void updateFooter()
		{
		super.updateFooter();

		final ScanConfigureClipboardActivity activity= this;
		// Reads the row values through getValues, which are keyed by the withKey names given in
		// createListItems.
		getFooterView().setCenter(getString(R.string.SettingsSet), () ->
			{
			Map<String, Object> values= activity.getValues();
			ElrolorRfidApp.settings().setDestinationKeysAndValues("destination", "clipboard",
																"tagDataFormat", values.get("tagDataFormat"));
			ElrolorRfidApp.settings().save();
			activity.goBack();
			});
		}
	}
