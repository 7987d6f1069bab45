/*
 * An entry activity that, on every resume, hands its launching intent's data URI, which may be
 * null, to the script runtime.
 */
package com.elrolor.turckrfid2.activities;

import android.net.Uri;

import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.UgiUiActivity;

public class LauncherActivity extends UgiUiActivity {
    @Override
    public void onResume() {
        super.onResume();
        Uri intentData = getIntent().getData();
        ElrolorRfidApp.javascript().launcherActivityOnResume(this, intentData);
    }
}
