/*
 * Builds the scan-settings screen as a flat list of rows: a choice of where scan data is sent,
 * reader options, display formats and a settings password. Most rows write their new value
 * straight into the shared settings object and call save at once, so there is no separate confirm
 * step on this screen. The HTTP, email and clipboard rows only open their own screens, and those
 * screens write the destination there. Three reader rows are left out when the settings' hf flag
 * is set, so row positions differ between the two kinds of reader.
 */
package com.elrolor.turckrfid2.activities;

import android.text.InputType;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;

public class ScanConfigureActivity extends StaticListActivity
	{
	@Override protected void onCreateWithJsObject()
		{
		super.onCreateWithJsObject();
		setTitleText(getString(R.string.ScanConfiguration));
		}

	/**
	 * Calls updateUI each time this screen returns to the foreground, so settings saved on the
	 * destination screens opened from here are reflected in what updateUI redraws.
	 */
	@Override public void onResume()
		{
		super.onResume();

		updateUI();
		}

	@Override protected List<StaticListItem> createListItems()
		{
		List<StaticListItem> list= new ArrayList<>();
		// Held so the row lambdas below can call activity methods by an explicit name.
		final ScanConfigureActivity activity= this;

		final boolean hasDestination= ElrolorRfidApp.settings().getDestinationExists();
		final String sendDataTo= ElrolorRfidApp.settings().getDestinationEntry("destination");
		// Because of the && short-circuit, equals is evaluated only when a destination exists. At
		// most one of these three flags can be true, and that flag bolds the matching row.
		final boolean sendHttp= hasDestination && sendDataTo.equals("http");
		final boolean sendEmail= hasDestination && sendDataTo.equals("email");
		final boolean sendClipboard= hasDestination && sendDataTo.equals("clipboard");

		list.add(new StaticListItem_Category(getString(R.string.ScanConfigureSendingData)));
		list.add(new StaticListItem_Action(getString(R.string.ScanConfigureSendingDataDontSend))
			.withBold(!hasDestination)
			.withAction(() ->
				{
				// This is the don't-send choice, so it is called with no key/value pairs; the
				// destination screens pass destination pairs to the same method. updateUI runs
				// afterwards because this row, unlike the others, changes which row is bold.
				ElrolorRfidApp.settings().setDestinationKeysAndValues();
				ElrolorRfidApp.settings().save();
				activity.updateUI();
				}));

		String sendDataToDescription= null;
		if (sendHttp)
			{
			sendDataToDescription= ElrolorRfidApp.settings().getDestinationEntry("httpUrl");
			// A long URL is cut so the details line stays short. For example, a 100-character URL
			// becomes its first 80 characters plus "...", giving 83 characters.
			if ( ( sendDataToDescription != null) && (sendDataToDescription.length() > 80))
				sendDataToDescription= sendDataToDescription.substring(0, 80) + "...";
			}
		list.add(new StaticListItem_Action(getString(R.string.ScanConfigureSendingDataHttp))
			.withDetails(sendDataToDescription)
			.withBold(sendHttp)
			.withAction(() -> activity.startActivityWithTransition(ScanConfigureHttpActivity.class)));

		// Reset so the email row shows no detail unless email is the current destination;
		// otherwise it would inherit the HTTP URL.
		sendDataToDescription= null;
		if (sendEmail)
			sendDataToDescription= ElrolorRfidApp.settings().getDestinationEntry("emailAddress");
		list.add(new StaticListItem_Action(getString(R.string.ScanConfigureSendingDataEmail))
			.withDetails(sendDataToDescription)
			.withBold(sendEmail)
			.withAction(() -> activity.startActivityWithTransition(ScanConfigureEmailActivity.class)));

		list.add(new StaticListItem_Action(getString(R.string.ScanConfigureSendingDataClipboard))
			.withBold(sendClipboard)
			.withAction(() -> activity.startActivityWithTransition(ScanConfigureClipboardActivity.class)));

		list.add(new StaticListItem_Category(getString(R.string.ScanConfigureScanning)));

		// The stored value is cast to Boolean. The lambda receives true for the geiger choice and
		// stores it under the same key it was read from.
		list.add(new StaticListItem_YesNo(getString(R.string.ScanConfigureMode))
			.withInitialValue((Boolean) ElrolorRfidApp.settings().getScanConfigurationEntry("geigerMode"))
			.withChoices(getString(R.string.ScanPageFooterModeGeigerShort), getString(R.string.ScanPageFooterModeOnceShort))
			.withNoOnLeft(true)
			.withAction(isGeiger ->
				{
				ElrolorRfidApp.settings().setScanConfigurationEntry("geigerMode", isGeiger);
				ElrolorRfidApp.settings().save();
				}));
		// This hf check, and the two below, drop the power slider, TID memory spinner and
		// scans-per-second spinner for that reader type.
		if (!ElrolorRfidApp.settings().hf)
			{
			list.add(new StaticListItem_Slider(getString(R.string.PowerVolumeAlertPowerLabel))
				.withDisplayPercentage(true)
				.withInitialValue((Double) ElrolorRfidApp.settings().getScanConfigurationEntry("power"))
				.withAction(power ->
					{
					ElrolorRfidApp.settings().setScanConfigurationEntry("power", power);
					ElrolorRfidApp.settings().save();
					}));
			}

		// The spinner moves in steps of 2 up to 112, with 0 meaning off, and its first value above
		// off is 64.
		list.add(new StaticListItem_NumberSpinner(getString(R.string.ScanConfigureUserMemory))
			.withInitialValue(ElrolorRfidApp.settings().getScanConfigurationIntEntry("readUserMemoryMin"))
			.withZeroIsOff(true)
			.withStep(2)
			.withMaxValue(112)
			.withFirstOnValue(64)
			.withAction(value ->
				 {
				 // Min and max receive the same value, so one spinner fixes both ends of the
				 // range.
				 ElrolorRfidApp.settings().setScanConfigurationEntry("readUserMemoryMin", value);
				 ElrolorRfidApp.settings().setScanConfigurationEntry("readUserMemoryMax", value);
				 ElrolorRfidApp.settings().save();
				 }));

		if (!ElrolorRfidApp.settings().hf)
			{
			// Same scheme as the user-memory spinner (step 2, max 112, 0 is off), but its first
			// value above off is 24; min and max are again written together.
			list.add(new StaticListItem_NumberSpinner(getString(R.string.ScanConfigureTidMemory))
				.withInitialValue(ElrolorRfidApp.settings().getScanConfigurationIntEntry("readTidMemoryMin"))
				.withZeroIsOff(true)
				.withStep(2)
				.withMaxValue(112)
				.withFirstOnValue(24)
				.withAction(value ->
					 {
					 ElrolorRfidApp.settings().setScanConfigurationEntry("readTidMemoryMin", value);
					 ElrolorRfidApp.settings().setScanConfigurationEntry("readTidMemoryMax", value);
					 ElrolorRfidApp.settings().save();
					 }));
			}

		list.add(new StaticListItem_YesNo(getString(R.string.Location))
			.withInitialValue((Boolean) ElrolorRfidApp.settings().getScanConfigurationEntry("location"))
			.withAction(isLocation ->
				 {
				 ElrolorRfidApp.settings().setScanConfigurationEntry("location", isLocation);
				 ElrolorRfidApp.settings().save();
				 }));

		if (!ElrolorRfidApp.settings().hf)
			{
			// No step is given, unlike the memory spinners. 0 means off, the maximum is 100 and
			// the first value above off is 10.
			list.add(new StaticListItem_NumberSpinner(getString(R.string.ScanConfigureMaxScansPerSecond))
				 .withInitialValue(ElrolorRfidApp.settings().getScanConfigurationIntEntry("maxRoundsPerSecond"))
				 .withZeroIsOff(true)
				 .withMaxValue(100)
				 .withFirstOnValue(10)
				 .withAction(value ->
					  {
					  ElrolorRfidApp.settings().setScanConfigurationEntry("maxRoundsPerSecond", value);
					  ElrolorRfidApp.settings().save();
					  }));
			}

		// Same off-at-zero spinner, with a maximum of 300 and a first value above off of 60.
		list.add(new StaticListItem_NumberSpinner(getString(R.string.ScanConfigureRestartSeconds))
			.withInitialValue(ElrolorRfidApp.settings().getScanConfigurationIntEntry("restartSeconds"))
			.withZeroIsOff(true)
			.withMaxValue(300)
			.withFirstOnValue(60)
			.withAction(value ->
				 {
				 ElrolorRfidApp.settings().setScanConfigurationEntry("restartSeconds", value);
				 ElrolorRfidApp.settings().save();
				 }));

		list.add(new StaticListItem_NumberSpinner(getString(R.string.ScanConfigureMaxTags))
			.withInitialValue(ElrolorRfidApp.settings().getScanConfigurationIntEntry("maxTagsToFind"))
			.withZeroIsOff(true)
			.withMaxValue(100)
			.withFirstOnValue(1)
			.withAction(value ->
				 {
				 ElrolorRfidApp.settings().setScanConfigurationEntry("maxTagsToFind", value);
				 ElrolorRfidApp.settings().save();
				 }));

		list.add(new StaticListItem_Category(getString(R.string.ScanConfigureDisplay)));

		// The position of each label is the index that ElrolorRfidUtil.epcFormatStringForIndex and
		// indexForEpcFormatString translate. Reordering or inserting labels changes which format
		// is stored and shown.
		list.add(new StaticListItem_Choices(getString(R.string.ScanConfigureEpcDisplay))
			.withChoices(new String[] { getString(R.string.DisplayFormatHex), getString(R.string.DisplayFormatAscii), getString(R.string.DisplayFormatIcar15) ,
										getString(R.string.DisplayFormatIcar16), getString(R.string.DisplayFormatAsciiLeadingZeros), getString(R.string.DisplayFormatAscii2),
										getString(R.string.DisplayFormatAscii3), getString(R.string.DisplayFormatAscii4), getString(R.string.DisplayFormatAscii5),
										getString(R.string.DisplayFormatAscii6), getString(R.string.DisplayFormatAscii7), getString(R.string.DisplayFormatAscii8),
										getString(R.string.DisplayFormatAscii9), getString(R.string.DisplayFormatAscii10), getString(R.string.DisplayFormatAscii11),
										getString(R.string.DisplayFormatAscii12), getString(R.string.DisplayFormatDecimalBCD), getString(R.string.DisplayFormatDecimal)})
			.withInitialSelection(ElrolorRfidUtil.indexForEpcFormatString((String) ElrolorRfidApp.settings().getScanConfigurationEntry("epcDisplay")))
			.withAction((index, text) ->
				{
				ElrolorRfidApp.settings().setScanConfigurationEntry("epcDisplay", ElrolorRfidUtil.epcFormatStringForIndex(index));
				ElrolorRfidApp.settings().save();
				}));

		// This uses the same index-to-format translation as the EPC list, so these two labels must
		// stay at positions 0 and 1 in the same order as the first two EPC labels.
		list.add(new StaticListItem_Choices(getString(R.string.ScanConfigureUserDisplay))
			.withChoices(new String[] { getString(R.string.DisplayFormatHex), getString(R.string.DisplayFormatAscii) })
			.withUseSegmentedControl(true)
			.withInitialSelection(ElrolorRfidUtil.indexForEpcFormatString((String) ElrolorRfidApp.settings().getScanConfigurationEntry("userDisplay")))
			.withAction((index, text) ->
				{
				ElrolorRfidApp.settings().setScanConfigurationEntry("userDisplay", ElrolorRfidUtil.epcFormatStringForIndex(index));
				ElrolorRfidApp.settings().save();
				}));

		list.add(new StaticListItem_Category(getString(R.string.ScanConfigureSecurity)));
		// The details line only says whether a password is set, never what it is. Changing it goes
		// through doActionProtectedByScanConfigurationPassword before the text prompt opens, with
		// the current value passed as an empty string.
		list.add(new StaticListItem_Action(getString(R.string.ScanConfigurationPassword))
			 .withDetails(ElrolorRfidApp.settings().scanConfigurationPassword != null ? getString(R.string.ScanConfigureAPasswordIsSet) : getString(R.string.ScanConfigureNoPasswordSet))
			 .withAction(() -> ElrolorRfidApp.settings().doActionProtectedByScanConfigurationPassword(activity, () -> UgiUiUtil.showTextInput(activity, activity.getString(R.string.ScanConfigurationPassword), activity.getString(R.string.ScanConfigurePasswordPrompt), "", null, InputType.TYPE_CLASS_TEXT, null, false,
							(input, checked) ->
								 {
								 // An empty entry is stored as null. That removes the password,
								 // and after updateUI the details line reads as no password set.
								 String password= input.length() == 0 ? null : input;
								 ElrolorRfidApp.settings().scanConfigurationPassword= password;
								 ElrolorRfidApp.settings().save();
								 activity.updateUI();
								 }, null, null) ) ));

		return list;
		}
	}
