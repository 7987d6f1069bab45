/*
 * Drives the app's barcode page, settings page and advanced settings page under Robolectric,
 * against a reader described by a JSON file and a local ServerStandIn serving stubs/server. Each
 * test launches the app through AppHost and taps rows by their localized labels. It answers
 * dialogs through helpers that reach into the newest dialog's edit text, choice list and buttons,
 * then checks the shared Settings object or the reader file's text. Reader changes are made by
 * rewriting or deleting that file and pumping the app so it notices. Server-backed dialogs are
 * awaited with waitFor, and setUp must run first because it creates the reader file and points
 * UgiServer at the server.
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.Settings;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.FastSetRegionActivity;
import com.elrolor.turckrfid2.activities.SettingsActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Barcode (job 16), the settings page (17-19) and the advanced settings (20-21) against the reader and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsJobsTest {
    /**
     * Gives each test a fresh outbox folder for the server, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One AppHost per test instance; all launching, clicking, finding and pumping goes through it,
     * and top() is the foreground activity.
     */
    private final AppHost host = new AppHost();
    /**
     * The file the app treats as the plugged-in reader: deleting it unplugs the reader, rewriting
     * it changes what the reader reports, and the app's writes land in it.
     */
    private File reader;
    /**
     * Kept so tests that switch UgiServer to an unreachable URL can point it back at the running
     * server.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        reader = AppHost.plugInReader(new File("stubs/reader.json"));
        // The server reads its answers from stubs/server and writes into the fresh outbox folder.
        base = ServerStandIn.start(new File("stubs/server"), tmp.newFolder("outbox"));
        // UgiServer is a singleton that outlives a single test, so every test starts by aiming it
        // at this test's server.
        UgiServer.getSingleton().setServerUrlBase(base);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next test's start begins from a stopped server.
        ServerStandIn.stop();
    }

    /**
     * Resolves labels from the app's resources so taps and assertions follow the text the app
     * actually shows.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Writes the sample reader with one text replaced (and lets the stand-in see it). */
    private void reader(String from, String to) throws Exception {
        // Always starts from the pristine stubs/reader.json, not the current reader file, so each
        // call undoes any earlier change: after reader("\"PD20\"", "\"PD67\"") a later password
        // edit would bring PD20 back.
        String text = new String(Files.readAllBytes(new File("stubs/reader.json").toPath()), "UTF-8");
        Files.write(reader.toPath(), text.replace(from, to).getBytes("UTF-8"));
        // Gives the app 600 ms to see the changed file; the same pump follows every delete of the
        // reader file.
        host.pump(600);
    }

    /**
     * Reads the live reader file, where settings the app sends to the reader (password, region,
     * firmware, audio) show up.
     */
    private String readerText() throws Exception {
        return new String(Files.readAllBytes(reader.toPath()), "UTF-8");
    }

    /**
     * Both pages start from a fresh launch: a long press on the settings button opens the advanced
     * page, a plain click the normal one.
     */
    private SettingsActivity settings(boolean advanced) {
        host.launch(null, 1000);
        if (advanced) {
            host.find(str(R.string.HomePageSettingsButton)).performLongClick();
            // pump returns the activity on top after running the app for 500 ms.
            return (SettingsActivity) host.pump(500);
        }
        return (SettingsActivity) host.click(str(R.string.HomePageSettingsButton));
    }

    /**
     * Always the most recently created dialog, so every helper acts on the newest one even if
     * older dialogs still exist.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> dialogTexts() {
        return AppHost.texts(dialog().getWindow().getDecorView());
    }

    private String pageText() {
        return AppHost.texts(host.top().getWindow().getDecorView()).toString();
    }

    /** Types into the showing text input and presses its OK button. */
    private void enter(String text) {
        ((EditText) dialog().findViewById(R.id.ugi_dialog_edit_text)).setText(text);
        ok();
    }

    /**
     * The right button is OK; the 300 ms pump lets the next dialog or page update appear before
     * the test's next step.
     */
    private void ok() {
        dialog().findViewById(R.id.ugi_dialog_right_button).performClick();
        host.pump(300);
    }

    /**
     * Selects the row at the index, then confirms: choose(3) picks the fourth row.
     */
    private void choose(int index) {
        ((ListView) dialog().findViewById(R.id.ugi_dialog_choices)).performItemClick(null, index, index);
        ok();
    }

    /** Runs the app until a dialog shows the text (the server answers on its own thread). */
    private void waitForDialog(String text) throws InterruptedException {
        // All three checks are needed because the latest dialog can be null before any shows, or
        // an earlier dismissed one while the server reply is still pending.
        host.waitFor(() -> dialog() != null && dialog().isShowing() && dialogTexts().contains(text));
    }


    @Test
    public void barcodeScanShowsEachBarcodeAndCopiesIt() throws Exception {
        host.launch(null, 1000);
        host.click(str(R.string.HomePageBarcodeButton));
        host.click(str(R.string.BarcodeScan));
        // find succeeds only when the first scanned barcode is on the page.
        host.find("0123456789012");
        host.click(str(R.string.Copy));
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // Copy puts the shown barcode into the clipboard as the first item of the primary clip.
        assertEquals("0123456789012", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.click(str(R.string.BarcodeScan));
        // A second scan shows the next barcode from the reader's list.
        host.find("https://example.com/item/42");

        // Nothing in front of the scanner: the scan times out, and there is nothing to copy.
        reader("\"barcodes\": [", "\"barcodes\": [], \"none\": [");
        host.click(str(R.string.BarcodeScan));
        // Runs the app long enough for the scan to give up before checking the result.
        host.pump(5500);
        host.find(str(R.string.NoBarcodeFound));
        assertFalse(pageText().contains(str(R.string.Copy)));
    }

    @Test
    public void barcodeScanWithTheReaderUnpluggedShowsTheError() throws Exception {
        host.launch(null, 1000);
        host.click(str(R.string.HomePageBarcodeButton));
        // Unplugs the reader and lets the app notice before the scan is tried.
        reader.delete();
        host.pump(600);
        host.click(str(R.string.BarcodeScan));
        assertTrue(dialogTexts().contains(str(R.string.UgiBarcodeScanNotConnected)));
    }

    @Test
    public void settingsPageStoresVolumeEmailAndDeletesSavedData() {
        Settings s = ElrolorRfidApp.settings();
        // Two saved configurations make the delete confirmation below report a count of 2.
        s.savedConfigurations.put("one", new Settings.SavedConfiguration());
        s.savedConfigurations.put("two", new Settings.SavedConfiguration());
        SettingsActivity page = settings(false);

        SeekBar volume = page.findViewById(R.id.static_list_item_slider_slider);
        volume.setProgress(250);
        // setProgress alone stores nothing; the value is taken when tracking stops, and 250 is
        // stored as 0.25.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.25, s.volume, 0.001);

        host.click(str(R.string.SettingsPageVersionInformationLabel));
        // The version dialog puts the app version and the reader description in one text.
        assertTrue(dialogTexts().toString().contains("App version: 1.0\nReader: PD20 reader, serial number"));
        ok();

        // A bad address is refused and offered again; a list of good ones is kept with the notes flag.
        host.click(str(R.string.SettingsEmailAddress));
        enter("not an address");
        assertTrue(dialogTexts().contains(str(R.string.EmailInvalidAddress)));
        ok();
        // After a refusal the input is offered again with the rejected text still in it.
        assertEquals("not an address", ((EditText) dialog().findViewById(R.id.ugi_dialog_edit_text)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.ugi_dialog_check_box)).setChecked(true);
        enter("ops@example.com, lab@example.com");
        // The row shows the kept addresses followed by the prompt-for-note label when the flag is
        // on.
        host.find("ops@example.com, lab@example.com, " + str(R.string.SettingsEmailPromptForNote));
        assertTrue(s.sendDataEmailNotes);

        host.click(str(R.string.SettingsDeleteSavedData));
        assertTrue(dialogTexts().contains(String.format(str(R.string.SettingsDeleteSavedDataConfirmation), 2)));
        ok();
        assertTrue(s.savedConfigurations.isEmpty());
        // Once nothing is saved, the delete row is removed from the page.
        assertFalse(pageText().contains(str(R.string.SettingsDeleteSavedData)));
    }

    @Test
    public void advancedSettingsSetDeveloperModeAndLoadACustomApp() throws Exception {
        // The script sits under the app's external files directory; the path entered later,
        // /apps/mine.js, is given relative to that directory.
        File script = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps/mine.js");
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), ("var app = new elrolor.Application(function () {\n" +
                "    return new elrolor.ui.GadgetPage({ titleText: 'Mine', gadgets: [] }); });\n").getBytes("UTF-8"));
        settings(true);

        // On the advanced page this label belongs to the developer mode choice.
        host.click(str(R.string.SettingsEmailPromptForNoteYes));
        assertTrue(ElrolorRfidApp.settings().developerMode);

        host.click(str(R.string.SettingsCustomApp));
        enter("/apps/mine.js");
        // Entering the path reloads the app; the activity on top after the pump is the new home
        // page, titled from the script's titleText.
        Activity home = host.pump(1000);
        assertEquals("/apps/mine.js", ElrolorRfidApp.settings().jsFilePath);
        assertEquals("Mine", ((ElrolorRfidActivity) home).getTitleTextToUse());
    }

    @Test
    public void readerPasswordIsSetAskedForAndCleared() throws Exception {
        SettingsActivity page = settings(false);
        String row = page.getStringWithDeviceName(R.string.SettingsPageGrokkerPassword);
        // Before any password is set, the row says the reader has none.
        host.find(page.getStringWithDeviceName(R.string.SettingsPageGrokkerPasswordDoesNotExist));

        host.click(row);
        enter("secret");
        host.find(page.getStringWithDeviceName(R.string.SettingsPageGrokkerPasswordExists));
        // The password is written to the reader itself.
        assertTrue(readerText().contains("\"password\": \"secret\""));

        // Now the gate asks for it first: a wrong one is refused and asked for again.
        host.click(row);
        enter("wrong");
        assertTrue(dialogTexts().contains(str(R.string.SettingsPageAuthenticateIncorrect)));
        ok();
        enter("secret");
        // After the correct password, entering an empty one clears it.
        enter("");
        host.find(page.getStringWithDeviceName(R.string.SettingsPageGrokkerPasswordDoesNotExist));
    }

    @Test
    public void theGateWaitsForTheReaderAndItsPasswordOrIsCancelled() throws Exception {
        SettingsActivity page = settings(false);
        // ran[0] counts runs of the action, ran[1] runs of the cancel action.
        int[] ran = new int[2];
        reader.delete();
        host.pump(600);
        // Cancelling the disconnected alert before the action ran drops the request.
        page.requireGrokkerPassword(() -> ran[0]++, () -> ran[1]++, false);
        // The left button cancels the disconnected alert.
        dialog().findViewById(R.id.ugi_dialog_left_button).performClick();
        reader("\"password\": \"\"", "\"password\": \"secret\"");
        // Plugging in a reader with a password after the cancel must run neither action.
        assertEquals("[0, 0]", Arrays.toString(ran));

        // A reader with a password, on a new connection, is asked for it even when the action does not require one.
        reader.delete();
        host.pump(600);
        page.requireGrokkerPassword(() -> ran[0]++, () -> ran[1]++, false);
        // While unplugged the request waits behind the disconnected alert, which plugging in
        // closes.
        assertTrue(UgiUiUtil.isDisconnectedAlertActive());
        reader("\"password\": \"\"", "\"password\": \"secret\"");
        assertFalse(UgiUiUtil.isDisconnectedAlertActive());
        // The correct password runs the action once.
        enter("secret");
        // Unplugged while the action's own UI is open: cancelling runs the cancel action to close it.
        reader.delete();
        host.pump(600);
        dialog().findViewById(R.id.ugi_dialog_left_button).performClick();
        // One action run from the correct password and one cancel run from the left button.
        assertEquals("[1, 1]", Arrays.toString(ran));
    }

    @Test
    public void audioReconfigurationAndJackLocationReachTheReader() throws Exception {
        // Jack location 2 makes the second dialog open on row 2 while the first opens on row 0, as
        // the check below expects.
        reader("\"audioJackLocation\": 0", "\"audioJackLocation\": 2");
        settings(false);
        int[] ids = { R.string.SettingsPageAndroidAudioReconfigurationLabel, R.string.SettingsPageAndroidSetAudioJackLocationLabel };
        String[] keys = { "audioConfigurationSource", "audioJackLocation" };
        for (int i = 0; i < 2; i++) {
            host.click(str(ids[i]));
            // Each dialog opens on the reader's value and writes the choice to the reader.
            assertEquals(2 * i, ((ListView) dialog().findViewById(R.id.ugi_dialog_choices)).getCheckedItemPosition());
            choose(1);
            assertTrue(readerText().contains("\"" + keys[i] + "\": 1"));
        }
    }

    @Test
    public void aPD67HidesTheAudioFastRegionAndFirmwareRows() throws Exception {
        // Changes only the reader model to PD67.
        reader("\"PD20\"", "\"PD67\"");
        settings(true);
        String text = pageText();
        assertTrue(text.contains(str(R.string.SettingsPageVersionSetRegionLabel)));
        for (int id : new int[] { R.string.SettingsPageAndroidAudioReconfigurationLabel, R.string.SettingsPageAndroidSetAudioJackLocationLabel,
                R.string.SettingsFastSetRegion })
            assertFalse(text.contains(str(id)));
        // The firmware row is checked by a literal lower-case text.
        assertFalse(text.contains("firmware update"));
    }

    @Test
    public void fastSetRegionSetsEachReaderPluggedIn() throws Exception {
        settings(true);
        // With the server out of reach the regions can't load.
        UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:1");
        host.click(str(R.string.SettingsFastSetRegion));
        // The region password is asked for before the region list is loaded from the server.
        enter("regionpass");
        waitForDialog(str(R.string.SettingsErrorLoadingRegions));
        ok();

        UgiServer.getSingleton().setServerUrlBase(base);
        host.click(str(R.string.SettingsFastSetRegion));
        enter("regionpass");
        waitForDialog("Australia");
        choose(3);
        // Choosing a region opens a separate page that sets the plugged-in reader.
        assertTrue(host.top() instanceof FastSetRegionActivity);
        host.find(str(R.string.FastRegionSetSuccessfully));
        assertTrue(readerText().contains("\"region\": \"Australia\""));

        reader.delete();
        host.pump(600);
        host.find(str(R.string.FastSetRegionPlugIn));
        // Plugging in a reader whose file differs from the first one's in that value sets the same
        // region on it too.
        reader("1234", "5678");
        host.find(str(R.string.FastRegionSetSuccessfully));
        assertTrue(readerText().contains("\"region\": \"Australia\""));
    }

    @Test
    public void setRegionAndResetFromTheAdvancedSettings() throws Exception {
        SettingsActivity page = settings(true);
        host.click(str(R.string.SettingsPageVersionSetRegionLabel));
        enter("regionpass");
        // The region list comes from the server, so the test waits for it.
        waitForDialog(str(R.string.UgiRegionNameETSI));
        choose(1);
        assertTrue(readerText().contains("\"region\": \"ETSI\""));
        ok();

        // A reader password is set first so the reset can be seen clearing it.
        reader("\"password\": \"\"", "\"password\": \"secret\"");
        host.click(page.getStringWithDeviceName(R.string.SettingsPageResetPD20));
        enter("regionpass");
        waitForDialog(str(R.string.ReadWritePageAlertBodySuccessful));
        assertTrue(readerText().contains("\"password\": \"\""));
        // Reset clears both the password and the region on the reader.
        assertTrue(readerText().contains("\"region\": null"));
    }

    @Test
    public void firmwareUpdateFromTheReleaseChannel() throws Exception {
        SettingsActivity page = settings(true);
        String row = page.getStringWithDeviceName(R.string.SettingsFirmwareUpdate);
        // With the server out of reach the channel's list can't load.
        UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:1");
        host.click(row);
        host.click("release");
        waitForDialog(str(R.string.Failed));
        ok();

        UgiServer.getSingleton().setServerUrlBase(base);
        host.click(row);
        host.click("release");
        // Each firmware row shows the version followed by the formatted reader description.
        String version = "3.2.0" + String.format(str(R.string.UgiReaderDescriptionConnectedHf), 1, 4, 2);
        waitForDialog(version);
        host.click(version);
        // Choosing a version shows its release notes before OK confirms the update.
        assertTrue(dialogTexts().toString().contains("Faster inventory rounds"));
        ok();
        waitForDialog(str(R.string.ReadWritePageAlertBodySuccessful));
        assertTrue(readerText().contains("\"firmwareVersion\": \"3.2.0\""));
    }

    @Test
    public void aFirmwareFileThatFailsToLoadNeverStartsTheUpdate() throws Exception {
        SettingsActivity page = settings(true);
        host.click(page.getStringWithDeviceName(R.string.SettingsFirmwareUpdate));
        host.click("development");
        waitForDialog("3.3.0");
        // The list has loaded, so stopping the server now makes only the firmware download fail.
        ServerStandIn.stop();
        host.click("3.3.0");
        ok();
        waitForDialog(str(R.string.Failed));
        // The reader keeps its earlier firmware version.
        assertTrue(readerText().contains("\"firmwareVersion\": \"3.1.7\""));
    }
}
