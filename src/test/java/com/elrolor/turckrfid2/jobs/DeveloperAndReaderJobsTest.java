/*
 * Robolectric tests that drive the whole app through an AppHost, with a reader file on disk
 * standing for the plugged-in reader. Each test launches the app, clicks views by their shown text
 * and pumps the main looper for set stretches of app time, then checks dialogs, settings and the
 * active inventory. Unplugging is done by deleting the reader file and plugging in by writing it
 * again. Tests that run a custom app write a script and point the settings at it before launch.
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.GadgetActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The developer menu and script errors (32), the UHF/HF switch (33), a reader unplugged during reader work (34). */
@RunWith(RobolectricTestRunner.class)
public class DeveloperAndReaderJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh host; the next host's launch
     * closes this one's activities.
     */
    private final AppHost host = new AppHost();
    private File reader;

    @Before
    public void setUp() throws Exception {
        // Skips, rather than fails, every test where the JS engine cannot load, since each of them
        // runs the app's scripts.
        AppHost.assumeJ2V8();
        // Kept so tests can unplug the reader by deleting this file and plug it back by rewriting
        // it.
        reader = AppHost.plugInReader(new File("stubs/reader.json"));
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Activity launchCustomApp(String homeGadgets) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dev.js");
        // The homeGadgets text goes unchanged into the gadgets array literal, so an empty string
        // gives a page with no gadgets; the global out array is where later script callbacks leave
        // results for the test to read.
        Files.write(file.toPath(), ("var out = [];\nvar app = new elrolor.Application(function () {\n" +
                "    return new elrolor.ui.GadgetPage({ titleText: 'Custom', gadgets: [" + homeGadgets + "] }); });\n").getBytes("UTF-8"));
        ElrolorRfidApp.settings().jsFilePath = "/dev.js";
        return host.launch(null, 1000);
    }

    private static Dialog showing() {
        // A dismissed dialog stays the latest one, so it only counts while it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean shows(String text) {
        return showing() != null && AppHost.texts(showing().getWindow().getDecorView()).contains(text);
    }

    /** Unplugs the reader and plugs in one that differs from it. */
    private void setReader(String from, String to) throws Exception {
        // The old contents are read before the delete so the changed reader can be written from
        // them.
        String json = new String(Files.readAllBytes(reader.toPath()), "UTF-8");
        reader.delete();
        // The pump between delete and write lets the app see the reader gone before a different
        // one appears.
        host.pump(1000);
        Files.write(reader.toPath(), json.replace(from, to).getBytes("UTF-8"));
        host.pump(1000);
    }

    @Test
    public void developerMenuReloadsAndAScriptErrorOffersTheDefaultApp() throws Exception {
        Activity home = launchCustomApp("new elrolor.ui.Gadget.Button({ text: 'Break', position: 'bottom.center', " +
                "click: function () { noSuchFunction(); } })");
        ((ElrolorRfidActivity) home).getTitleView().performLongClick();
        // The long press on the title opens the developer menu while a custom script is loaded.
        assertTrue(shows(string(R.string.DeveloperModeReloadJavascript)));
        Activity reloaded = host.click(string(R.string.JavascriptReloadApp));
        // The extra pump gives the reload time to replace the home activity, which the next line
        // checks.
        reloaded = host.pump(1500);
        assertNotSame(home, reloaded);
        assertEquals("Custom", ((ElrolorRfidActivity) reloaded).getTitleTextToUse());

        host.click("Break");
        assertTrue(shows(string(R.string.JavascriptCustomAppError)));
        host.click(string(R.string.JavascriptResetToDefault));
        Activity defaultHome = host.pump(1500);
        // Resetting to the default app clears the script path.
        assertNull(ElrolorRfidApp.settings().jsFilePath);
        AppHost.find(defaultHome.getWindow().getDecorView(), string(R.string.HomePageScanButton));

        // the default app outside developer mode has no developer menu
        ((ElrolorRfidActivity) defaultHome).getTitleView().performLongClick();
        host.pump(100);
        assertNull(showing());
    }

    @Test
    public void aLongPressOnTheHomeLogoOpensTheDeveloperMenu() {
        ElrolorRfidApp.settings().developerMode = true;
        ViewGroup content = (ViewGroup) ((ElrolorRfidActivity) host.launch(null, 1000)).getContentView();
        View press = null;
        // The long-press area is the content's child whose class is exactly View; if several
        // match, the last one wins.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getClass() == View.class)
                press = content.getChildAt(i);
        // The long-press view lies over the logo, centred at the top.
        int x = content.getWidth() / 2;
        // The view must span the horizontal centre, start at the top edge and have a height.
        assertTrue(press.getX() < x && x < press.getX() + press.getWidth() && press.getY() == 0 && press.getHeight() > 0);
        press.performLongClick();
        assertTrue(shows(string(R.string.DeveloperModeReloadJavascript)));
    }

    @Test
    public void uhfHfSwitchShowsOnlyWithAnHfReader() throws Exception {
        Activity home = host.launch(null, 1000);
        host.click(string(R.string.HF));
        assertTrue(ElrolorRfidApp.settings().hf);
        host.click(string(R.string.UHF));
        assertFalse(ElrolorRfidApp.settings().hf);

        // Matching on the key that follows hf changes only the hf flag, turning the reader from HF
        // to UHF-only.
        setReader("\"hf\": true,\n    \"barcode\"", "\"hf\": false,\n    \"barcode\"");
        View uhf = AppHost.find(home.getWindow().getDecorView(), string(R.string.UHF));
        // Walks up from the label while it stays visible, stopping at the segmented control or at
        // the first hidden ancestor, whose visibility must then be GONE.
        while (uhf.getVisibility() == View.VISIBLE && uhf.getParent() instanceof View && !(uhf instanceof com.nordalio.api.UgiSegmentedControl))
            uhf = (View) uhf.getParent();
        assertEquals(View.GONE, uhf.getVisibility());
    }

    @Test
    public void readerUnpluggedDuringAScanAndAOneTagRead() throws Exception {
        Activity home = host.launch(null, 1000);
        host.click(string(R.string.HomePageScanButton));
        host.click(string(R.string.ScanPageFooterStart));
        assertNotNull(Ugi.getSingleton().getActiveInventory());

        // unplugged: the dialog; plugged in again: it goes and the scan goes on
        reader.delete();
        host.pump(1000);
        assertTrue(shows(string(R.string.UgiDisconnectedAlertStateDisconnectedTitle)));
        // Rewriting the file plugs the reader in again.
        AppHost.plugInReader(new File("stubs/reader.json"));
        host.pump(1000);
        assertFalse(UgiUiUtil.isDisconnectedAlertActive());
        assertNotNull(Ugi.getSingleton().getActiveInventory());

        // unplugged again and cancelled: the scan stops
        reader.delete();
        host.pump(1000);
        // The left button cancels the disconnected dialog.
        showing().findViewById(R.id.ugi_dialog_left_button).performClick();
        host.pump(1000);
        assertNull(Ugi.getSingleton().getActiveInventory());
        AppHost.find(host.top().getWindow().getDecorView(), string(R.string.ScanPageFooterStart));
    }

    @Test
    public void scriptErrorsShowOnceForACustomAppButEachTimeInDeveloperMode() throws Exception {
        ElrolorRfidApp.settings().developerMode = true;
        launchCustomApp("new elrolor.ui.Gadget.Button({ text: 'Break', position: 'bottom.center', click: function () { noSuchFunction(); } })");
        host.click("Break");
        Dialog first = showing();
        first.findViewById(R.id.ugi_dialog_left_button).performClick();
        host.click("Break");
        // In developer mode a repeated error opens a new dialog.
        assertNotSame(first, showing());

        ElrolorRfidApp.settings().developerMode = false;
        // The dialog from the second click is still open after the mode switch and is dismissed
        // here.
        Dialog second = showing();
        second.findViewById(R.id.ugi_dialog_left_button).performClick();
        host.click("Break");
        // Outside developer mode the same error in a custom app does not show again.
        assertNull(showing());
    }

    @Test
    public void aOneTagReadEndsWhenTheDisconnectedDialogIsCancelled() throws Exception {
        launchCustomApp("");
        // The callback pushes its tag and error onto out; the last function passed returns false.
        ElrolorRfidApp.javascript().getRuntime().executeVoidScript("elrolor.App.scanOneTag('Reading', {}, " +
                "function (tag, err) { out.push(tag, err); }, function () { return false; });");
        host.pump(500);
        reader.delete();
        host.pump(1000);
        assertTrue(shows(string(R.string.UgiDisconnectedAlertStateDisconnectedTitle)));
        showing().findViewById(R.id.ugi_dialog_left_button).performClick();
        host.pump(1000);
        // The callback ran once with neither a tag nor an error; JSON turns both null and
        // undefined array entries into null.
        assertEquals("[null,null]", ElrolorRfidApp.javascript().getRuntime().executeStringScript("JSON.stringify(out)"));
        assertNull(Ugi.getSingleton().getActiveInventory());
    }
}
