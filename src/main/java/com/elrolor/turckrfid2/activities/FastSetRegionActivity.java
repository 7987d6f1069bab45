/*
 * Sets the reader to a region name passed in by the launching code and shows the outcome as a
 * colored status. Region enforcement is turned off while the page is in the foreground and turned
 * back on when it pauses. Each connection change, and each resume, checks the state again: it asks
 * for the reader to be plugged in, reports success if the region already matches, or sets the
 * region behind a waiting indicator and turns the screen green or red.
 */
package com.elrolor.turckrfid2.activities;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;

/* This activity will put up a progress wheel while it sets the region, and then display OK or error. */

public class FastSetRegionActivity extends ElrolorRfidActivity {

    private String regionName;

    @Override
    protected void onCreateWithJsObject() {

        setContentView(R.layout.activity_fast_set_region);

        super.onCreateWithJsObject();

        setTitleText(getString(R.string.SettingsFastSetRegion));

        // The passed-in data must be a non-null String, because connectionStateChanged calls
        // equals on it.
        regionName = (String) getDataPassedIn();

        ((TextView)findViewById(R.id.fast_set_region_region)).setText(regionName);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Turned off only while this page is in the foreground; onPause turns it back on.
        Ugi.getSingleton().setEnforceRegionSetting(false);

        // Checking on resume handles a reader that is already connected, without waiting for a
        // connection event.
        connectionStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Ugi.getSingleton().setEnforceRegionSetting(true);
    }

    @Override
    public void connectionStateChanged() {

        super.connectionStateChanged();

        final LinearLayout linearLayout = findViewById(R.id.fast_set_region_layout);
        // Reset to white so that a green or red from an earlier state does not stay on screen.
        linearLayout.setBackgroundColor(getResources().getColor(R.color.white));

        final TextView status = findViewById(R.id.fast_set_region_status);

        if (Ugi.getSingleton().isConnected() == false) {
            status.setText(getString(R.string.FastSetRegionPlugIn));
        } else {
            // No region is sent when the reader already reports this region and no region is
            // required from the user.
            if (Ugi.getSingleton().getUserMustSetRegion(true) == false && regionName.equals(Ugi.getSingleton().getUnlocalizedRegionName())) {
                status.setText(getString(R.string.FastRegionSetSuccessfully));
                linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                UgiUiUtil.showWaiting(this, getString(R.string.FastSetRegionSettingRegion));
                Ugi.getSingleton().setRegion(regionName, (boolean success) -> {
                    UgiUiUtil.hideWaiting();
                    if (success) {
                        status.setText(getString(R.string.FastRegionSetSuccessfully));
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    } else {
                        status.setText(getString(R.string.FastSetRegionError));
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    }
                });
            }
        }
    }
}
