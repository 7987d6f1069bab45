/*
 * Drives the Scan page and its configure page through AppHost with the reader from
 * stubs/reader.json, checking scan controls, timed restarts, the script hooks for found and
 * touched tags, and how each configure row is stored. It also holds the static helpers
 * ScanDestinationJobsTest imports: settings, string, openScan, row, choose and dialogTexts. The
 * dialog helpers act on Robolectric's latest dialog, so they must run while the wanted dialog is
 * the most recent one. Clicks are followed by host.pump so the app's posted work runs before the
 * next check.
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.Settings;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.ScanConfigureActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiRfidConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.ToIntFunction;

/** Scanning from the Scan page (job 2) and its configuration page (job 4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScanJobsTest {
    private final AppHost host = new AppHost();
    /**
     * The running app's live settings; tests that want what was stored build
     * Settings.createSingleton instead.
     */
    static Settings settings() { return ElrolorRfidApp.settings(); }

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        AppHost.plugInReader(new File("stubs/reader.json"));
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static ScanActivity openScan(AppHost host) {
        // Launches the home page, then clicks its Scan button; the cast fails if that click did
        // not open the Scan page.
        host.launch(null, 1000);
        return (ScanActivity) host.click(string(R.string.HomePageScanButton));
    }

    private static String text(ScanActivity scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    /** The row of the static list on top that shows title. */
    static View row(AppHost host, String title) {
        // Finds the view showing title inside the static list, then climbs parents until the
        // direct child of the ListView, the whole row holding its controls.
        View view = AppHost.find(host.top().findViewById(R.id.static_list_list), title);
        while (!(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        return view;
    }

    private View row(int titleId) {
        return row(host, string(titleId));
    }

    /** Types text into the showing text prompt and presses OK. */
    private void enter(String text) {
        // The latest dialog must be the text prompt; the pump after OK lets the app handle the
        // entered text.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.ugi_dialog_edit_text)).setText(text);
        prompt.findViewById(R.id.ugi_dialog_right_button).performClick();
        host.pump(500);
    }

    /** Picks a choice in the showing choices dialog and presses OK. */
    static void choose(AppHost host, int index) {
        Dialog choices = ShadowDialog.getLatestDialog();
        ((ListView) choices.findViewById(R.id.ugi_dialog_choices)).performItemClick(null, index, index);
        host.pump(100);
        choices.findViewById(R.id.ugi_dialog_right_button).performClick();
        host.pump(500);
    }

    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Collects every text in the showing dialog's window as one string, or an empty string
        // when no dialog was shown or the latest one is closed, so callers can test with contains
        // or compare with "".
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()).toString() : "";
    }

    @Test
    public void scanListsTagsPausesResumesAndStops() {
        // A set scan title replaces the page's default title text.
        settings().scanTitleText = "Dock 4";
        ScanActivity scan = openScan(host);
        assertEquals("Dock 4", scan.getTitleTextToUse());

        host.click(string(R.string.ScanPageFooterStart));
        host.pump(1200);
        ListView list = scan.findViewById(R.id.scan_tag_list);
        assertEquals(4, list.getAdapter().getCount());   // the UHF tags of the sample reader
        assertEquals("4", text(scan, R.id.scan_count_value));
        // Elapsed time is shown as two digits, a colon and two digits.
        assertTrue(text(scan, R.id.scan_time_value).matches("\\d\\d:\\d\\d"));

        host.click(string(R.string.ScanPageFooterPause));
        // Pause keeps the inventory but marks it paused; Stop below ends it.
        assertTrue(Ugi.getSingleton().getActiveInventory().isPaused());
        host.click(string(R.string.ScanPageFooterResume));
        host.click(string(R.string.ScanPageFooterStop));
        assertNull(Ugi.getSingleton().getActiveInventory());
        host.find(string(R.string.ScanPageFooterStart));

        // A title image that can't be loaded is reported and forgotten.
        settings().scanTitleImage = "http://127.0.0.1:1/logo.png";
        // Called directly to make the page load the new image; the failure is reported later,
        // hence the wait, and the setting is cleared.
        scan.titleImagePossiblyChanged(null);
        host.waitFor(() -> settings().scanTitleImage == null);
        assertTrue(dialogTexts().contains(string(R.string.ScanPageCannotLoadTitleImage)));
        assertNull(settings().scanTitleImage);
    }

    @Test
    public void restartSecondsStartsAFreshGeigerScanUntilStopped() {
        // With restartSeconds 1 and geigerMode on, the first inventory uses the Geiger counter
        // sound.
        settings().setScanConfigurationEntry("restartSeconds", 1);
        settings().setScanConfigurationEntry("geigerMode", true);
        ScanActivity scan = openScan(host);
        host.click(string(R.string.ScanPageFooterStart));
        UgiInventory first = Ugi.getSingleton().getActiveInventory();
        assertEquals(UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER, first.getRfidConfiguration().soundType);

        host.pump(1300);
        // After 1.3 s a new inventory object has replaced the first, and the count still reads 4.
        assertNotSame(first, Ugi.getSingleton().getActiveInventory());
        assertEquals("4", text(scan, R.id.scan_count_value));

        host.click(string(R.string.ScanPageFooterStop));
        host.pump(2000);
        // Two seconds after Stop, more than a restart period, no inventory is active, so Stop also
        // ends the restarts.
        assertNull(Ugi.getSingleton().getActiveInventory());
    }

    @Test
    public void tagFoundDecidesWhatIsListedAndATouchGoesToTagTouched() {
        ScanActivity scan = openScan(host);
        // Replaces three ScanPage methods: tagFound lists only EPCs not starting with 30, and
        // tagTouched stores the touched EPC in the script's global touched.
        ElrolorRfidApp.javascript().getRuntime().executeVoidScript(
                "var touched; elrolor.ui.ScanPage.prototype.tagFound = function (t) { return t.epcHex.indexOf('30') != 0; };" +
                // a configuration without epcDisplay or userDisplay lists tags all the same
                "elrolor.ui.ScanPage.prototype.getScanConfiguration = function () { return {}; };" +
                "elrolor.ui.ScanPage.prototype.tagTouched = function (t) { touched = t.epcHex; };");
        host.click(string(R.string.ScanPageFooterStart));
        host.pump(500);
        host.click(string(R.string.ScanPageFooterStop));

        ListView list = scan.findViewById(R.id.scan_tag_list);
        // Of the four sample tags, the two starting with 30 are left out.
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second listed tag, and its EPC reaches the script through tagTouched.
        list.performItemClick(null, 1, 1);
        assertEquals("AD9A14001B8C3C9C0000A1B2", ElrolorRfidApp.javascript().getRuntime().getString("touched"));
    }

    @Test
    public void configurePageSavesEachScanSettingBehindItsPassword() {
        openScan(host);
        assertTrue(host.click(string(R.string.ScanConfigure)) instanceof ScanConfigureActivity);

        // Each row is changed through its own control, and the values are read back below without
        // pressing Set.
        AppHost.find(row(R.string.ScanConfigureMode), string(R.string.ScanPageFooterModeGeigerShort)).performClick();
        SeekBar power = row(R.string.PowerVolumeAlertPowerLabel).findViewById(R.id.static_list_item_slider_slider);
        power.setProgress(500);
        // setProgress doesn't call onStopTrackingTouch, so the test calls it; progress 500 is read
        // back as power 0.5.
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        // Ticking these four rows turns each setting on; with one plus step on User memory they
        // read back as 66, 24, 10 and 1.
        for (int id : new int[] { R.string.ScanConfigureUserMemory, R.string.ScanConfigureTidMemory,
                R.string.ScanConfigureMaxScansPerSecond, R.string.ScanConfigureMaxTags })
            row(id).findViewById(R.id.static_list_item_number_spinner_check_box).performClick();
        row(R.string.ScanConfigureUserMemory).findViewById(R.id.static_list_item_number_button_plus).performClick();
        AppHost.find(row(R.string.Location), string(R.string.SettingsEmailPromptForNoteYes)).performClick();
        row(R.string.ScanConfigureEpcDisplay).findViewById(R.id.static_list_item_choices_popup_button).performClick();
        // Index 17 of the EPC display choices is stored as the string epcFormatStringForIndex
        // gives for 17.
        choose(host, 17);
        // The ASCII button is stored as the format for index 1.
        AppHost.find(row(R.string.ScanConfigureUserDisplay), string(R.string.DisplayFormatAscii)).performClick();

        Settings saved = Settings.createSingleton();   // read back from the file
        ToIntFunction<String> number = saved::getScanConfigurationIntEntry;
        assertEquals(true, saved.getScanConfigurationEntry("geigerMode"));
        assertEquals(0.5, (Double) saved.getScanConfigurationEntry("power"), 1e-9);
        assertEquals(66, number.applyAsInt("readUserMemoryMax"));
        assertEquals(24, number.applyAsInt("readTidMemoryMin"));
        assertEquals(true, saved.getScanConfigurationEntry("location"));
        assertEquals(10, number.applyAsInt("maxRoundsPerSecond"));
        // Restart seconds was not touched and reads 0.
        assertEquals(0, number.applyAsInt("restartSeconds"));
        assertEquals(1, number.applyAsInt("maxTagsToFind"));
        assertEquals(ElrolorRfidUtil.epcFormatStringForIndex(17), saved.getScanConfigurationEntry("epcDisplay"));
        assertEquals(ElrolorRfidUtil.epcFormatStringForIndex(1), saved.getScanConfigurationEntry("userDisplay"));

        host.click(string(R.string.ScanConfigurationPassword));
        enter("s3cret");
        // The password row then states that a password is set.
        AppHost.find(row(R.string.ScanConfigurationPassword), string(R.string.ScanConfigureAPasswordIsSet));
        // Redrawing the rows, here after a destination page, leaves every value as it was.
        ((ElrolorRfidActivity) host.click(string(R.string.ScanConfigureSendingDataHttp))).goBack();
        host.pump(500);
        saved = Settings.createSingleton();
        // All three values in one string, so a failing assert shows all of them at once.
        assertEquals("24 0 1", saved.getScanConfigurationIntEntry("readTidMemoryMin") + " " +
                saved.getScanConfigurationIntEntry("restartSeconds") + " " + saved.getScanConfigurationIntEntry("maxTagsToFind"));
        ((ScanConfigureActivity) host.top()).goBack();
        host.pump(500);

        // A wrong password offers a retry; the right one opens the page.
        host.click(string(R.string.ScanConfigure));
        // With a password set, Configure asks for it first; a wrong one offers Retry, which
        // prompts again while the Scan page stays on top.
        enter("secret");
        host.click(string(R.string.Retry));
        assertTrue(host.top() instanceof ScanActivity);
        enter("s3cret");
        assertTrue(host.top() instanceof ScanConfigureActivity);
    }
}
