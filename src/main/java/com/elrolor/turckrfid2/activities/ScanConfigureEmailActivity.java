/*
 * Collects email destination settings: address, subject, an extra parameter and a tag data format.
 * Stored values are shown only when email is the current destination; otherwise the text fields
 * start empty and the format starts at csv. Nothing is written until the footer's Set button is
 * pressed. Set checks the address with Email.recipientsFromUserInput, and on success it replaces
 * the destination settings with the email pairs, saves and goes back.
 */
package com.elrolor.turckrfid2.activities;

import android.text.InputType;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.destination.Email;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanConfigureEmailActivity extends StaticListActivity
	{
	@Override protected void onCreateWithJsObject()
		{
		super.onCreateWithJsObject();
		setTitleText(getString(R.string.ScanConfigureEmailTitle));
		}

	@Override protected List<StaticListItem> createListItems()
		{
		List<StaticListItem> list= new ArrayList<>();

		// Literal-first equals, so a missing destination counts as false. The same flag decides
		// every initial value below.
		final boolean thisIsDestination= "email".equals(ElrolorRfidApp.settings().getDestinationEntry("destination"));

		list.add(new StaticListItem_TextEdit(getString(R.string.ScanConfigureSendingDataEmail))
			.withDetails(getString(R.string.ScanConfigureEmailDetails))
			.withKey("emailAddress")
			.withMaxLinesDisplayed(0)
			.withInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
			.withInitialValue(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("emailAddress") : null));

		list.add(new StaticListItem_TextEdit(getString(R.string.ScanConfigureSubject))
			.withDetails(getString(R.string.ScanConfigureSubjectDetails))
			.withKey("emailSubject")
			.withMaxLinesDisplayed(0)
			.withInputType(InputType.TYPE_CLASS_TEXT)
			.withInitialValue(thisIsDestination ? ElrolorRfidApp.settings().getDestinationEntry("emailSubject") : null));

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

		return list;
		}

	@Override protected void updateFooter()
		{
		super.updateFooter();

		final ScanConfigureEmailActivity activity= this;
		getFooterView().setCenter(getString(R.string.SettingsSet), () ->
			{
			Map<String, Object> values= activity.getValues();
			String destEmailAddress= (String) values.get("emailAddress");
			// A null result means the input could not be parsed. In that case a dialog is shown,
			// nothing is saved and the screen stays open.
			String[] recipients= Email.recipientsFromUserInput(destEmailAddress);
			if (recipients == null)
				UgiUiUtil.showOk(activity, activity.getString(R.string.ScanConfigureEmailTitle),
								 activity.getString(R.string.EmailInvalidAddress));
			else
				{
				String extraParameter= (String) values.get("extraParameter");
				// An empty extra parameter is stored as null rather than "".
				if (extraParameter.length() <= 0)
					extraParameter= null;
				// The raw address text is stored, not the parsed recipients array, so the text is
				// stored exactly as it was entered.
				ElrolorRfidApp.settings().setDestinationKeysAndValues("destination", "email",
																	"emailAddress", destEmailAddress,
																	"emailSubject", values.get("emailSubject"),
																	"extraParameter", extraParameter,
																	"tagDataFormat", values.get("tagDataFormat"));
				ElrolorRfidApp.settings().save();
				activity.goBack();
				}
			});
		}
	}
