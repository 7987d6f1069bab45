/*
 * Lists the sample apps of the SettingsActivity.SampleAppCategory passed in as data, under a title
 * taken from the category name. Each app becomes an action row, and tapping one asks the app to
 * load that app's script file from the server's sample app path.
 */
package com.elrolor.turckrfid2.activities;

import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.UgiServer;

import java.util.ArrayList;
import java.util.List;

public class SampleAppOneCategoryActivity extends StaticListActivity
{
    @Override protected void onCreateWithJsObject() {
        super.onCreateWithJsObject();
        // The data must be a SampleAppCategory; any other object makes this cast throw.
        setTitleText( ((SettingsActivity.SampleAppCategory)getDataPassedIn()).name );
    }
    @Override protected List<StaticListItem> createListItems() {
        // Data passed in is a SettingsActivity.SampleAppCategory object
        List<StaticListItem> itemList = new ArrayList<>();
        SettingsActivity.SampleAppCategory sampleAppCategory = (SettingsActivity.SampleAppCategory)getDataPassedIn();
        for ( SettingsActivity.SampleApp sampleApp : sampleAppCategory.apps ) {
            // Internal apps get "INTERNAL: " in front of their display name.
            itemList.add( new StaticListItem_Action(
                (sampleApp.internal ? "INTERNAL: " : "")+sampleApp.displayName
                ).withDetails(sampleApp.details)
                .withAction(sampleApp,(it) -> doSampleApp((SettingsActivity.SampleApp) it)) );
            }
        return itemList;
        }

    private void doSampleApp( SettingsActivity.SampleApp sampleApp ) {
        // Path is server base plus "/firmware/elrolorRfidSampleAppFile/" plus fileName, for example
        // base + "/firmware/elrolorRfidSampleAppFile/demo.js". fileName is appended unescaped.
        ElrolorRfidApp.app().loadCustomAppWithPath(UgiServer.getSingleton().getServerUrlBase()+"/firmware/elrolorRfidSampleAppFile/"+sampleApp.fileName);
    }
}
