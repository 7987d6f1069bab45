/*
 * Drives a page that scans one barcode and shows the result, with footer buttons and display
 * controlled by the page's JavaScript object. startBarcodeScan clears the shown value, shows a
 * cancellable waiting indicator and starts a scan. A scanned value goes to the script's
 * barcodeScanned function rather than onto the screen. The script shows text by calling
 * _elrolor_ui_BarcodePage.displayBarcode, which sets barcodeString and redraws.
 */
package com.elrolor.turckrfid2.activities;

import android.widget.TextView;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.destination.Clipboard;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiBarcodeConfiguration;
import com.nordalio.api.UgiUiUtil;

public class BarcodeActivity extends ElrolorRfidActivity {

    /**
     * null shows nothing (before or during a scan), an empty string shows the no-barcode message,
     * and any other value is shown as is.
     */
    private String barcodeString;

    @Override
    protected void onCreateWithJsObject() {

        setContentView(R.layout.activity_barcode);

        super.onCreateWithJsObject();
    }

    @Override
    protected void updateUI() {

        super.updateUI();

        TextView tv = findViewById(R.id.barcode_label);

        String s;

        if (barcodeString == null) {
            s = "";
        } else {
            if (barcodeString.length() == 0) {
                s = getString(R.string.NoBarcodeFound);
            } else {
                s = barcodeString;
            }
        }
        tv.setText(s);
    }

    /**
     * Fills label[0] and runnable[0] for the given key; for "copy" they stay unset when there is
     * nothing to copy.
     */
    @Override
    protected void parsePredefinedFooterObject(String predefinedFooterObject, String[] label, Runnable[] runnable) {
        switch (predefinedFooterObject) {
            case "scan":
                label[0] = getString(R.string.BarcodeScan);
                runnable[0] = () -> startBarcodeScan();
                break;
            case "copy":
                if (barcodeString != null && barcodeString.length() > 0) {
                    label[0] = getString(R.string.Copy);
                    runnable[0] = () -> {
                        Clipboard.copyToClipboard(barcodeString);
                        UgiUiUtil.showToast(BarcodeActivity.this, getString(R.string.CopiedToClipboard), null);
                    };
                }
                break;
            default:
                super.parsePredefinedFooterObject(predefinedFooterObject, label, runnable);
                break;
        }
    }

    private void startBarcodeScan() {

        // Clearing first blanks the label while the waiting indicator is shown.
        barcodeString = null;
        updateUI();

        UgiUiUtil.showWaiting(this, getString(R.string.ScanningForBarcode), () -> Ugi.getSingleton().cancelBarcodeScan());

        UgiBarcodeConfiguration barcodeConfig = UgiBarcodeConfiguration.getDefaultConfiguration();
        barcodeConfig.volume = ElrolorRfidApp.settings().volume;

        // A false return means the scan did not start, so the waiting indicator is hidden here and
        // an error is shown.
        if (!Ugi.getSingleton().barcodeScan(barcodeConfig, (byte[] scannedBytes) -> {
            UgiUiUtil.hideWaiting();
            if (scannedBytes != null) {
                String scannedString = ElrolorRfidUtil.bytesToDisplayString(scannedBytes, "Ascii");
                // The script decides what to display; barcodeString stays null until it calls
                // displayBarcode.
                ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "barcodeScanned", true, scannedString);
            } else {
                // Null bytes (cancel or no read) become the empty string, shown as the no-barcode
                // message.
                barcodeString = "";
            }
            updateUI();
        })) {
            UgiUiUtil.hideWaiting();
            UgiUiUtil.showBarcodeError(this, null);
        }
    }

    private void displayBarcode(String barcode) {
        barcodeString = barcode;
        updateUI();
    }

    public static class _elrolor_ui_BarcodePage extends _elrolor_ui_Page {

        /**
         * The cast throws if v8 is associated with a page that is not a BarcodeActivity.
         */
        public static BarcodeActivity getBarcodeActivity(V8Object v8) {
            return (BarcodeActivity) Javascript.getAssociatedObject(v8);
        }

        public void displayBarcode(final V8Object v8, final String barcode) {
            getBarcodeActivity(v8).displayBarcode(barcode);
        }
    }
}
