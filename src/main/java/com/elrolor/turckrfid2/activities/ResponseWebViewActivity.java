/*
 * Shows a web page or inline HTML, passed in as a map with a "url" or an "html" entry, in an
 * in-app WebView with back, forward, stop and reload buttons. The WebViewClient keeps link
 * navigation inside the view and calls updateUI when a page starts and finishes loading, which
 * sets each button's enabled state from the busy flag and the view's history and URL. Load errors
 * and page console messages are written to Ugi.log. updateUI and setButtonEnabled look views up by
 * id, so they rely on the layout that onCreate sets first.
 */
package com.elrolor.turckrfid2.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.elrolor.turckrfid2.R;
import com.nordalio.api.Ugi;

import java.util.Map;

public class ResponseWebViewActivity extends ElrolorRfidActivity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate( Bundle savedInstanceState ) {
        // Initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_web_view);
        WebView webView = findViewById(R.id.response_web_view_webView);

        // Configure webView settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // Add webView handlers
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Loading the URL in this view and returning true keeps link navigation inside the
                // app.
                view.loadUrl(url);
                return true;
                }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { updateUI(true); }
            @Override public void onPageFinished(WebView view, String url) { updateUI(false); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Ugi.log("WEBVIEW ERROR: "+error);
                super.onReceivedError(view, request, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Ugi.log("WEBVIEW ("+consoleMessage.lineNumber()+"): "+consoleMessage.message());
                // Returning true marks the console message as handled once it has been logged.
                return true;
            }
        });

        // Load initial content
        Map dataPassedIn = (Map) getDataPassedIn();
        String url = (String) dataPassedIn.get("url");
        String html = (String) dataPassedIn.get("html");
        if ( url != null )
            webView.loadUrl(url);
        else if ( html != null ) {
            webView.loadData(html, "text/html", null);
            // For inline content the buttons are set at once, without waiting for the page
            // callbacks.
            updateUI(false);
        }

        // Set button functionality
        findViewById(R.id.response_web_view_backButton).setOnLongClickListener( (v) -> { goBack(); return true; } );
        findViewById(R.id.response_web_view_backButton).setOnClickListener( (v) -> {
            if ( webView.canGoBack() )
                webView.goBack();
            else
                backButtonPressed();
            } );
        findViewById(R.id.response_web_view_forwardButton).setOnClickListener( (v) -> webView.goForward() );
        findViewById(R.id.response_web_view_stopButton).setOnClickListener( (v) -> webView.stopLoading() );
        findViewById(R.id.response_web_view_reloadButton).setOnClickListener( (v) -> webView.reload() );
    }

    private void updateUI( boolean busy ) {
        WebView webView = findViewById(R.id.response_web_view_webView);

        // Reload is not offered for inline data content, nor before the first page has a URL
        setButtonEnabled(R.id.response_web_view_forwardButton, webView.canGoForward());
        setButtonEnabled(R.id.response_web_view_stopButton, busy);
        // A page loaded with loadData has a data: URL, so reload stays disabled for it.
        setButtonEnabled(R.id.response_web_view_reloadButton, !busy && webView.getUrl() != null && !webView.getUrl().startsWith("data:") );
    }

    private void setButtonEnabled( int rId, boolean enabled ) {
        ImageButton button = findViewById(rId);
        button.setEnabled(enabled);
        // setImageAlpha needs API 16, so on older devices disabled buttons are not dimmed; 64 of
        // 255 is about a quarter opacity.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            button.setImageAlpha(enabled ? 255 : 64);
    }
}
