/*
 * Lists the sample app categories passed in as a SettingsActivity.SampleAppList, one action row
 * per category with its name and details and "INTERNAL: " in front for internal ones. Tapping a
 * row opens SampleAppOneCategoryActivity with that category as its data.
 */
package com.elrolor.turckrfid2.activities;

import java.util.ArrayList;
import java.util.List;

public class SampleAppCategoriesActivity extends StaticListActivity
{
    @Override protected void onCreateWithJsObject() {
        super.onCreateWithJsObject();
        setTitleText("categories");
    }
    @Override protected List<StaticListItem> createListItems() {
        // Data passed in is an object containing categories.
        List<StaticListItem> itemList = new ArrayList<>();
        SettingsActivity.SampleAppList list = (SettingsActivity.SampleAppList) getDataPassedIn();
        for ( SettingsActivity.SampleAppCategory category : list.categories ) {
            itemList.add( new StaticListItem_Action(
                    (category.internal ? "INTERNAL: " : "")+category.name
                ).withDetails(category.details)
                .withAction(category,(it) -> doSampleAppCategory((SettingsActivity.SampleAppCategory) it)) );
            }
        return itemList;
        }

    private void doSampleAppCategory( SettingsActivity.SampleAppCategory sampleAppCategory ) {
        // Show list of sample apps in the specified category
        startActivityWithTransition(SampleAppOneCategoryActivity.class,sampleAppCategory,null);
    }
}
