/*
 * Collects HTTP destination settings: URL, whether to send each tag or one batch, an extra
 * parameter and a tag data format. Stored values are shown only when HTTP is the current
 * destination; otherwise the fields start empty, the toggle starts on batch and the format starts
 * at csv. The footer's Set button is the only place that writes settings. It checks the URL with
 * Http.validateUrl, turns the yes/no toggle into the strings "each" or "batch", then stores all
 * pairs, saves and goes back.
 */
package com.elrolor.turckrfid2.activities;

import android.text.InputType;
import android.view.WindowManager;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.destination.Http;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanConfigureHttpActivity extends StaticListActivity
	{
	@Override protected void onCreateWithJsObject()
		{
		super.onCreateWithJsObject();
		setTitleText(getString(R.string.ScanConfigureHttpTitle));
		// Keeps the soft keyboard from opening on its own when the screen first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

	@Override protected List<StaticListItem> createListItems()
		{
		List<StaticListItem> list= new ArrayList<>();

		final boolean thisIsDestination= "http".equals(ElrolorRfidApp.settings().getDestinationEntry("destination"));
		// True only when HTTP is the destination and "each" is stored, so any other stored value
		// starts the toggle on batch.
		final boolean sendEachTag= thisIsDestination && "each".equals(ElrolorRfidApp.settings().getDestinationEntry("whenToSend"));

		list.add(new StaticListItem_TextEdit(getString(R.string.ScanConfigureHttpUrl))
			.withDetails(getString(R.string.ScanConfigureHttpUrlDetails))
			.withDetailsButtonText(getString(R.string.DetailedDescription))
			.withKey("httpUrl")
			.withMaxLinesDisplayed(6)
			.withInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
			.withInitialValue(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("httpUrl") : null));

		// The boolean this row reports is true for each tag and false for batch; the footer maps
		// it back to the stored string.
		list.add(new StaticListItem_YesNo(getString(R.string.ScanConfigureHttpWhenToSend))
			 .withDetails(getString(R.string.ScanConfigureHttpWhenToSendDetails))
			 .withKey("whenToSend")
			 .withChoices(getString(R.string.ScanConfigureHttpEachTag), getString(R.string.ScanConfigureHttpBatch))
			 .withNoOnLeft(true)
			 .withInitialValue(sendEachTag));

		list.add(new StaticListItem_TextEdit(getString(R.string.ScanConfigureHttpExtraParameter))
			.withDetails(getString(R.string.ScanConfigureHttpExtraParameterDetails))
			.withKey("extraParameter")
			.withInitialValue(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("extraParameter") : null));

		list.add(new StaticListItem_Choices(getString(R.string.ScanConfigureClipboardTagDataFormat))
			.withDetails(getString(R.string.ScanConfigureClipboardTagDataFormatDetails))
			.withKey("tagDataFormat")
			.withUseSegmentedControl(true)
			.withChoices(new String[] { getString(R.string.CSV), getString(R.string.JSON) })
			.withValues(new String[] { "csv", "json" })
			.withInitialSelection(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("tagDataFormat") : "csv"));

		return (list);
		}

	@Override protected void updateFooter()
		{
		super.updateFooter();

		final ScanConfigureHttpActivity activity= this;
		getFooterView().setCenter(getString(R.string.SettingsSet), () ->
			{
			Map<String, Object> values= activity.getValues();
			String destUrl= (String) values.get("httpUrl");
			// An invalid URL only shows a dialog. No settings change and the screen stays open.
			if (!Http.validateUrl(destUrl))
				UgiUiUtil.showOk(activity, activity.getString(R.string.ScanConfigureHttpTitle),
								 activity.getString(R.string.ScanConfigureHttpInvalidUrl));
			else
				{
				// Maps the toggle back to the string that createListItems compares against: true
				// gives "each" and false gives "batch".
				boolean whenToSend= (Boolean)values.get("whenToSend");
				String extraParameter= (String)values.get("extraParameter");
				// An empty extra parameter is stored as null rather than "".
				if (extraParameter.length() <= 0)
					extraParameter= null;
				ElrolorRfidApp.settings().setDestinationKeysAndValues("destination", "http",
																	"httpUrl", destUrl,
																	"whenToSend", whenToSend ? "each" : "batch",
																	"extraParameter", extraParameter,
																	"tagDataFormat", values.get("tagDataFormat"));
				ElrolorRfidApp.settings().save();
				activity.goBack();
				}
			});
		}
	}
