package com.elrolor.turckrfid2;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view leaves getUrl() null after loadData; Android's shows the data: URL it
 * navigated to, which ResponseWebViewActivity reads. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class DataUrlWebViewShadow extends ShadowWebView {
    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        super.loadUrl("data:" + mimeType + "," + data);
    }
}
