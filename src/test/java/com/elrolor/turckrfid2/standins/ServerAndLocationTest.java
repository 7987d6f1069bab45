/*
 * Drives the Scan page from start to end. Each scan launches the app, sets an email destination
 * and the scan configuration, clicks the Scan button and Start by their labels, and waits for the
 * mail ServerStandIn writes to the outbox. A mail is read as header lines up to the first blank
 * line, then one line per tag. The last test opens the advanced settings by a long press, calls
 * the private doFastSetRegion, enters a wrong password and waits for the refusal text.
 */
package com.elrolor.turckrfid2.standins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.SettingsActivity;
import com.nordalio.api.UgiServer;
import com.nordalio.api.server.ServerStandIn;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;

/** Scans sent by email through the server stand-in (job 7), with a location (job 3), and the region password (job 20). */
@RunWith(RobolectricTestRunner.class)
public class ServerAndLocationTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private File outbox;

    @Before
    public void setUp() throws Exception {
        // Only 64-bit machines that are not ARM run these tests, so "amd64" passes and "aarch64"
        // is skipped.
        Assume.assumeTrue("J2V8 has no Linux Arm build",
                System.getProperty("os.arch").contains("64") && !System.getProperty("os.arch").startsWith("aarch"));
        AppHost.plugInReader(new File("stubs/reader.json"));
        outbox = tmp.newFolder("outbox");
        // The ServerStandIn started here receives every server request of the test and writes
        // mails to outbox; tearDown stops it after each test.
        UgiServer.getSingleton().setServerUrlBase(ServerStandIn.start(new File("stubs/server"), outbox));
    }

    @After
    public void tearDown() {
        ServerStandIn.stop();
    }


    /**
     * The view showing the text is often a label inside a clickable container, so the walk climbs
     * parents until one has an OnClickListener. If no view shows the text, view is null and the
     * call fails at once.
     */
    private void click(String text) {
        View view = find(host.top().getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        host.pump(500);
    }

    /** Scans two tags from the home page's Scan page with an email destination. */
    private String scan(boolean location) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        host.launch(null, 1000);
        // The subject's placeholders are filled in when the mail is sent: with two tags and the
        // reader's id it becomes "2 tags from 1234", as the first test expects.
        ElrolorRfidApp.settings().setDestinationKeysAndValues("destination", "email", "tagDataFormat", "csv",
                "emailAddress", "ops@example.com", "emailSubject", "NUM_TAGS tags from GROKKER_ID");
        // Limiting the scan to two tags ends it by itself, so the mail is sent without a stop
        // click and its body has exactly two lines.
        ElrolorRfidApp.settings().setScanConfigurationEntry("maxTagsToFind", 2);
        ElrolorRfidApp.settings().setScanConfigurationEntry("location", location);
        click(app.getString(R.string.HomePageScanButton));
        click(app.getString(R.string.ScanPageFooterStart));
        return host.waitForMail(outbox);
    }

    @Test
    public void emailedScanReachesTheOutboxWithItsSubject() throws Exception {
        String mail = scan(false);

        assertTrue(mail, mail.startsWith("address: ops@example.com\nsubject: 2 tags from 1234\n"));
        // indexOf("\n\n") + 2 skips the blank line after the headers, so the rest splits into one
        // line per tag.
        assertEquals(mail, 2, mail.substring(mail.indexOf("\n\n") + 2).split("\n").length);
    }

    @Test
    public void scanWithLocationPutsThePositionInEachTag() throws Exception {
        // The fine-location permission is granted and a fix is simulated before the scan starts,
        // with accuracy and the current time set on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);

        String mail = scan(true);

        String[] lines = mail.substring(mail.indexOf("\n\n") + 2).split("\n");
        assertEquals(mail, 2, lines.length);
        // Every CSV line ends with the position written to four decimals, so 52.52 appears as
        // 52.5200 and 13.405 as 13.4050.
        for (String line : lines)
            assertTrue(mail, line.endsWith(",52.5200,13.4050"));
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals text, or null
     * when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void wrongRegionPasswordIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A long press on Settings opens the advanced settings page rather than the plain one.
        find(host.launch(null, 1000).getWindow().getDecorView(), app.getString(R.string.HomePageSettingsButton)).performLongClick();
        host.pump(500);
        // The advanced settings' Fast set region item (a row that may lie below the screen).
        Method fastSetRegion = SettingsActivity.class.getDeclaredMethod("doFastSetRegion");
        fastSetRegion.setAccessible(true);
        fastSetRegion.invoke(host.top());
        host.pump(200);

        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.ugi_dialog_edit_text)).setText("not the password");
        prompt.findViewById(R.id.ugi_dialog_right_button).performClick();
        String wrong = app.getString(R.string.SettingsIncorrectPassword);
        // The refusal may come in a later dialog than the password prompt, so each check reads the
        // latest dialog again.
        host.waitFor(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wrong));

        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wrong));
    }
}
