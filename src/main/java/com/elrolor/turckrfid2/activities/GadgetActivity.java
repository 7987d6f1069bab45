/*
 * Hosts a layout of gadgets bound to the page's JavaScript object, plus click handlers that open
 * other pages. The container is bound to the activity and v8Object after the base setup, and
 * unbound before the base class releases the object. Layout changes are passed to the container
 * together with keyboard visibility. Script code can look up a gadget by tag through
 * _elrolor_ui_GadgetPage.findGadget.
 */
package com.elrolor.turckrfid2.activities;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.gadgets.Gadget;
import com.elrolor.turckrfid2.gadgets.GadgetContainerRelativeLayout;

public class GadgetActivity extends ElrolorRfidActivity {

    @Override
    protected void onCreateWithJsObject() {

        setContentView(R.layout.activity_gadget);

        super.onCreateWithJsObject();

        setTouchDismissesKeyboard(true);
        // The keyboard starts hidden, and the window resizes rather than pans when it opens, so
        // updateLayout receives the reduced size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getContentView().setBackgroundColor(Color.WHITE);

        ((GadgetContainerRelativeLayout)findViewById(R.id.gadget_container_view)).setV8Object(this, v8Object);
    }

    @Override
    public void releaseJsObject() {
        ((GadgetContainerRelativeLayout)findViewById(R.id.gadget_container_view)).setV8Object(null, null);
        // The container is unbound first, so it holds no reference once the base class releases
        // the script object.
        super.releaseJsObject();
    }

    @Override
    protected void updateLayout(float width, float height, boolean keyboardDisplayed, boolean compact) {
        ((GadgetContainerRelativeLayout)findViewById(R.id.gadget_container_view)).updateLayout(keyboardDisplayed);
        super.updateLayout(width, height, keyboardDisplayed, compact);
    }

    @SuppressWarnings("UnusedParameters")
    public void scanClick(View view) {
        startActivityWithTransition(ScanActivity.class);
    }

    @SuppressWarnings("UnusedParameters")
    public void readWriteClick(View view) {
        startActivityWithTransition(ReadWriteActivity.class);
    }

    @SuppressWarnings("UnusedParameters")
    public void settingsClick(View view) {
        doSettingsClick(false);
    }
    /**
     * openRegionList travels to SettingsActivity as its passed-in data.
     */
    public void doSettingsClick(boolean openRegionList) {

        // note, we are passing in the boolean to the SettingsActivity.  It can be retrieved using getDataPassedIn()

        startActivityWithTransition(SettingsActivity.class, openRegionList, null);
    }

    @SuppressWarnings("UnusedParameters")
    public void barcodeClick(View view) {
        startActivityWithTransition(BarcodeActivity.class);
    }

    public static class _elrolor_ui_GadgetPage extends _elrolor_ui_Page {

        public static GadgetActivity getGadgetActivity(V8Object v8) {
            return (GadgetActivity) Javascript.getAssociatedObject(v8);
        }

        public V8Object findGadget(final V8Object v8, String tag) {
            // Returned object may be null
            GadgetActivity gadgetActivity = getGadgetActivity(v8);
            GadgetContainerRelativeLayout gadgetContainerLayout = gadgetActivity.findViewById(R.id.gadget_container_view);
            Gadget gadget = gadgetContainerLayout.findGadget(tag);
            // twin() gives the script its own handle to the gadget's object; null is returned when
            // no gadget has the tag.
            return gadget != null ? gadget.getV8Object().twin() : null;
        }
    }
}
