/*
 * Checks a set of separate behaviours, each through the same calls the app makes. These are script
 * calls to sendEmail and showTextInput, JSON parsing of non-JSON text, hex parsing in Util,
 * Read/Write page layout and number formatting, and a lat/long string under a German locale.
 * launch() plugs in the reader, starts a ServerStandIn whose mails land in a per-test outbox, and
 * starts the app. tearDown stops that server after every test, including those that never launch.
 * Read/Write cases go through readWrite(), which writes the domain and format into the settings,
 * opens the page from script and calls its private methods by reflection.
 */
package com.elrolor.turckrfid2.slips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.UgiLocation;
import com.elrolor.turckrfid2.activities.ReadWriteActivity;
import com.nordalio.api.UgiServer;
import com.nordalio.api.Util;
import com.nordalio.api.server.ServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/** The slips mended in place (issue 9), each through the code a job rests on. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    /**
     * TemporaryFolder gives each test an empty folder and deletes it afterwards, so mail from one
     * test never shows up in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private File outbox;

    /** Starts the app (and the server stand-in) with the JS engine. */
    private void launch() throws Exception {
        AppHost.assumeJ2V8();
        AppHost.plugInReader(new File("stubs/reader.json"));
        outbox = tmp.newFolder("outbox");
        // The URL that ServerStandIn.start returns becomes the base for all UgiServer requests,
        // and mails sent through it are written to outbox, where mail() waits for them.
        UgiServer.getSingleton().setServerUrlBase(ServerStandIn.start(new File("stubs/server"), outbox));
        host.launch(null, 1000);
    }

    @After
    public void tearDown() {
        ServerStandIn.stop();
    }

    private Object js(String script) {
        // The pump after the script lets pages and dialogs the script posted to the main looper
        // appear before the caller looks for them.
        Object result = ElrolorRfidApp.javascript().getRuntime().executeScript(script);
        host.pump(500);
        return result;
    }

    private String mail() throws Exception {
        return host.waitForMail(outbox);
    }

    /** Opens the Read/Write page with the given data shown in the current domain's format. */
    private ReadWriteActivity readWrite(int domain, int format, byte[] data) throws Exception {
        // The domain and its format are written before the page is opened, and the format is
        // stored per domain, so index domain of readWriteDisplayFormatPerDomain is the entry that
        // matters.
        ElrolorRfidApp.settings().readWriteDomainIndex = domain;
        ElrolorRfidApp.settings().readWriteDisplayFormatPerDomain[domain] = format;
        js("elrolor.App.showPage(new elrolor.ui.ReadWritePage())");
        ReadWriteActivity page = (ReadWriteActivity) host.top();
        // Both methods are private; the data is stored first and then the display is rebuilt from
        // it.
        call(page, "setReadTagData", byte[].class, data);
        call(page, "updateTagDataDisplayed", null, null);
        return page;
    }

    /**
     * With type null, the no-argument overload is looked up and invoked without arguments;
     * otherwise the one-argument method with that parameter type gets arg. setAccessible is needed
     * because getDeclaredMethod also returns private methods that invoke would otherwise refuse.
     */
    private static void call(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method m = type == null ? ReadWriteActivity.class.getDeclaredMethod(name) : ReadWriteActivity.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        if (type == null)
            m.invoke(target);
        else
            m.invoke(target, arg);
    }

    @Test
    public void scriptEmailGoesToItsAddressWithItsSubject() throws Exception {
        launch();
        js("elrolor.App.sendEmail('Stock count', 'Shelf 4: 12', 'ops@example.com', function (error) {})");

        // A mail from the outbox starts with an address line and a subject line, in that order.
        assertTrue(mail().startsWith("address: ops@example.com\nsubject: Stock count\n"));
    }

    @Test
    public void nonJsonInputGivesUndefinedAndKeepsTheApp() throws Exception {
        launch();
        Activity home = host.top();

        // Non-JSON text yields V8's undefined rather than an exception. After pumping, the same
        // home page must be on top and no dialog may show the cannot-load-app text;
        // getLatestDialog is null when no dialog has been shown.
        assertEquals(V8.getUndefined(), ElrolorRfidApp.javascript().parseJSONString("<html>not json</html>"));
        host.pump(500);
        assertEquals(home, host.top());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !AppHost.texts(dialog.getWindow().getDecorView())
                .contains(RuntimeEnvironment.getApplication().getString(R.string.JavascriptCantLoadApp)));
    }

    @Test
    public void hexParsingStopsAtTheFirstNonHexCharacter() {
        // "1Fx" is read as 0x1F = 31, ignoring the trailing x, while "0g" gives no byte array at
        // all.
        assertEquals(31, Util.hexStringToInt("1Fx"));
        assertNull(Util.hexStringToByteArray("0g"));
    }

    @Test
    public void scriptTextInputPutsEachValueInItsSlot() throws Exception {
        launch();
        js("elrolor.App.showTextInput('Name', function (text) {}, 'Enter a name', 'hint', 'text', 'Pallet 7', 'Save', false)");

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The initial text 'Pallet 7' must land in the dialog's edit field and 'Save' on its right
        // button.
        assertEquals("Pallet 7", ((EditText) dialog.findViewById(R.id.ugi_dialog_edit_text)).getText().toString());
        assertEquals("Save", ((TextView) dialog.findViewById(R.id.ugi_dialog_right_button)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w720dp-h400dp")
    public void readWriteControlsStayOnALowScreenWithoutKeyboard() throws Exception {
        launch();
        ReadWriteActivity page = readWrite(3, ReadWriteActivity.DISPLAY_FORMAT_HEX, new byte[] { 1, 2 });

        assertEquals(View.VISIBLE, page.findViewById(R.id.read_write_top_controls).getVisibility());
        assertFalse(page.isKeyboardDisplayed());
    }

    @Test
    public void pcLengthOfALongEpcIsPositive() throws Exception {
        launch();
        // (byte) 0x80 is -128 as a Java byte. The PC word's top five bits give the EPC length, and
        // masking to 0x80 first gives 0x80 >> 3 = 16, where -128 >> 3 would give -16.
        ReadWriteActivity page = readWrite(2, ReadWriteActivity.DISPLAY_FORMAT_INFO, new byte[] { (byte) 0x80, 0 });

        assertEquals("16", ((TextView) page.findViewById(R.id.read_write_data_area_pc_info_length)).getText().toString());
    }

    @Test
    public void dataEmailedAsDecimalIsUnsigned() throws Exception {
        launch();
        ElrolorRfidApp.settings().sendDataEmailAddress = "ops@example.com";
        ElrolorRfidApp.settings().sendDataEmailNotes = false;
        // (byte) 0xFF is -1 in Java, so the mail must show it as 255, read unsigned.
        ReadWriteActivity page = readWrite(5, ReadWriteActivity.DISPLAY_FORMAT_DECIMAL, new byte[] { (byte) 0xFF, 1 });
        call(page, "sendDataViaEmail", null, null);

        assertTrue(mail().contains(" 255 1\n"));
    }

    @Test
    public void latLongKeepsTheDecimalPointInAGermanLocale() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so locale-dependent formatting would
        // produce "52,1234". The finally block restores the default locale for the tests that
        // follow in the same JVM.
        Locale.setDefault(Locale.GERMANY);
        try {
            Location location = new Location("gps");
            location.setLatitude(52.1234);
            location.setLongitude(7.5678);
            assertEquals("52.1234,7.5678", UgiLocation.getLatLongString(location));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
