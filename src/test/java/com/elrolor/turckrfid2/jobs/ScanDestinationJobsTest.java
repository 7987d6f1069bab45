/*
 * Checks where finished scans go by driving the app through AppHost against a local HttpServer:
 * the destination configuration pages, the clipboard, HTTP sends in batch or per tag, and the
 * retry and send-later queue. setUp plugs in the reader from stubs/reader.json and starts a server
 * on a free port. The server's handler records each request's URI and body into requests and
 * answers with the current status and reply fields, which tests change between steps to steer the
 * next answer. Helpers imported from ScanJobsTest open the Scan page, read dialog texts and pick
 * choices.
 */
package com.elrolor.turckrfid2.jobs;

import static com.elrolor.turckrfid2.jobs.ScanJobsTest.choose;
import static com.elrolor.turckrfid2.jobs.ScanJobsTest.dialogTexts;
import static com.elrolor.turckrfid2.jobs.ScanJobsTest.openScan;
import static com.elrolor.turckrfid2.jobs.ScanJobsTest.settings;
import static com.elrolor.turckrfid2.jobs.ScanJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.Settings;
import com.elrolor.turckrfid2.UgiQueuedActions;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.ResponseWebViewActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.ScanConfigureActivity;
import com.elrolor.turckrfid2.activities.ScanConfigureHttpActivity;
import com.elrolor.turckrfid2.destination.Http;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Destination pages (job 5) and sending scans to the clipboard (6) or over HTTP (8), with retry and queue (9). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScanDestinationJobsTest {
    /**
     * JUnit makes a new instance for every test, so each test drives its own host and its own
     * server.
     */
    private final AppHost host = new AppHost();
    /**
     * The server's handler thread appends and the test thread reads, hence the synchronized list;
     * each entry is the URI, a newline, then the UTF-8 body, so split("\n") puts the URI at index
     * 0 and one body line after it per line.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read by the handler for every answer; volatile so a value the test sets between steps is
     * seen by the next request on the server thread.
     */
    private volatile int status = 200;
    private volatile String reply = "{}";
    private HttpServer server;
    /**
     * Scheme, loopback host and the port the server got; helpers and tests append paths to it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        AppHost.plugInReader(new File("stubs/reader.json"));
        // Port 0 lets the OS pick a free port, read back below into base; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the answer is sent, so once a test sees the reply the
            // request is already in the list.
            requests.add(exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Headers must go out before the body; passing the exact byte length sets
            // Content-Length, and status and reply are read fresh for each request.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * The app's queue of deferred actions, whose count tells how many failed sends wait to be
     * retried.
     */
    private static UgiQueuedActions queued() {
        return ElrolorRfidApp.ugiQueuedActions();
    }

    private void httpDestination(String path, String whenToSend, String extraParameter) {
        // Writes every HTTP destination key in one call, always as csv; path is appended to base
        // so requests reach the local server.
        settings().setDestinationKeysAndValues("destination", "http", "httpUrl", base + path,
                "whenToSend", whenToSend, "extraParameter", extraParameter, "tagDataFormat", "csv");
    }

    private EditText edit(String rowTitle) {
        // Looks up the row by its title on the top page and returns the text field inside that
        // row.
        return ScanJobsTest.row(host, rowTitle).findViewById(R.id.static_list_item_edit_text_edit);
    }

    /** Scans the first two tags from the Scan page: the max tags limit stops the scan and afterScan sends them. */
    private ScanActivity scanTwo() {
        // A limit of 2 ends the scan after two tags without a Stop click, so the destination
        // receives exactly E2801160600002054D5C8C11 and 300833B2DDD9014000000001.
        settings().setScanConfigurationEntry("maxTagsToFind", 2);
        ScanActivity scan = openScan(host);
        host.click(string(R.string.ScanPageFooterStart));
        return scan;
    }

    @Test
    public void httpPageChecksTheUrlAndSetsTheDestination() {
        openScan(host);
        host.click(string(R.string.ScanConfigure));
        // click returns the activity it opened, so the type check proves the HTTP page is on top.
        assertTrue(host.click(string(R.string.ScanConfigureSendingDataHttp)) instanceof ScanConfigureHttpActivity);

        // An invalid URL is refused with a dialog, and after OK the HTTP page stays open.
        edit(string(R.string.ScanConfigureHttpUrl)).setText("not a url");
        host.click(string(R.string.SettingsSet));
        assertTrue(dialogTexts().contains(string(R.string.ScanConfigureHttpInvalidUrl)));
        host.click(string(R.string.UgiAlertOk));
        assertTrue(host.top() instanceof ScanConfigureHttpActivity);

        // The EPC in the query is the placeholder that the each-tag test sees replaced by every
        // tag's EPC.
        String url = "http://example.com/tags?epc=EPC";
        edit(string(R.string.ScanConfigureHttpUrl)).setText(url);
        // Each tag, the extra parameter site and JSON are the three choices read back below.
        host.click(string(R.string.ScanConfigureHttpEachTag));
        edit(string(R.string.ScanConfigureHttpExtraParameter)).setText("site");
        host.click(string(R.string.JSON));
        assertTrue(host.click(string(R.string.SettingsSet)) instanceof ScanConfigureActivity);

        // A new singleton reads what Set stored, so the values below come from storage and not
        // from the open page.
        Settings saved = Settings.createSingleton();
        // Each pair is key then expected value: the Each tag button is stored as each, the JSON
        // button as json.
        for (String[] entry : new String[][] { { "httpUrl", url }, { "whenToSend", "each" }, { "extraParameter", "site" }, { "tagDataFormat", "json" } })
            assertEquals(entry[1], saved.getDestinationEntry(entry[0]));
        host.find(url);   // the HTTP row's details
    }

    @Test
    public void emailAndClipboardPagesSetTheirDestinationAndDontSendClearsIt() {
        openScan(host);
        host.click(string(R.string.ScanConfigure));

        // An address without a domain is refused with EmailInvalidAddress, and the page stays open
        // for a second try.
        host.click(string(R.string.ScanConfigureSendingDataEmail));
        edit(string(R.string.ScanConfigureSendingDataEmail)).setText("nobody");
        host.click(string(R.string.SettingsSet));
        assertTrue(dialogTexts().contains(string(R.string.EmailInvalidAddress)));
        host.click(string(R.string.UgiAlertOk));
        edit(string(R.string.ScanConfigureSendingDataEmail)).setText("ops@example.com");
        edit(string(R.string.ScanConfigureSubject)).setText("Tags");
        host.click(string(R.string.SettingsSet));
        assertEquals("Tags", settings().getDestinationEntry("emailSubject"));
        // Saving the email page stores its own keys; extraParameter stays unset.
        assertNull(settings().getDestinationEntry("extraParameter"));
        host.find("ops@example.com");

        host.click(string(R.string.ScanConfigureSendingDataClipboard));
        // Clipboard with JSON overwrites the destination set by the email page.
        host.click(string(R.string.JSON));
        host.click(string(R.string.SettingsSet));
        assertEquals("clipboard", settings().getDestinationEntry("destination"));
        assertEquals("json", settings().getDestinationEntry("tagDataFormat"));

        // Another destination's page starts empty.
        host.click(string(R.string.ScanConfigureSendingDataEmail));
        assertEquals("", edit(string(R.string.ScanConfigureSendingDataEmail)).getText().toString());
        ((ElrolorRfidActivity) host.top()).goBack();
        host.pump(500);

        host.click(string(R.string.ScanConfigureSendingDataDontSend));
        // Don't send removes the destination, checked against stored settings.
        assertTrue(!Settings.createSingleton().getDestinationExists());
    }

    @Test
    public void scanCopiesItsTagsToTheClipboard() {
        // csv puts one EPC per line, as the expected clip text shows.
        settings().setDestinationKeysAndValues("destination", "clipboard", "tagDataFormat", "csv");
        scanTwo();
        // waitFor runs the app until the sent dialog reports 2 tags, so the clip is read only
        // after the copy.
        host.waitFor(() -> dialogTexts().contains(String.format(string(R.string.ClipboardSentTags), 2)));

        // Robolectric's clipboard keeps what the app copied; item 0 of the primary clip holds the
        // whole text.
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("E2801160600002054D5C8C11\n300833B2DDD9014000000001",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void batchSendAsksTheExtraParameterAndShowsTheReply() {
        // The extra parameter is split at the bars: site becomes the query key, Pick a site the
        // dialog title and North,South the choices; GROKKER_ID in the URL is sent as 1234, as
        // asserted below.
        httpDestination("/tags?reader=GROKKER_ID", "batch", "site|Pick a site|North,South");
        // A reply with text is shown in a dialog after the send.
        reply = "{\"text\":\"Stored\"}";
        scanTwo();
        assertTrue(dialogTexts().contains("Pick a site"));
        // Index 1 is South, appended to the URL as &site=South.
        choose(host, 1);

        host.waitFor(() -> dialogTexts().contains("Stored"));
        String[] request = requests.get(0).split("\n");
        assertEquals("/tags?reader=1234&site=South", request[0]);
        // Three parts: the URI and one line for each of the two csv EPCs.
        assertEquals(3, request.length);

        // A URL reply opens the response page.
        reply = "{\"url\":\"" + base + "/done\"}";
        // OK closes the Stored dialog; Start scans two tags again, the same site prompt appears
        // and index 0 picks North.
        host.click(string(R.string.UgiAlertOk));
        host.click(string(R.string.ScanPageFooterStart));
        choose(host, 0);
        // A reply with url opens ResponseWebViewActivity instead of a dialog.
        host.waitFor(() -> host.top() instanceof ResponseWebViewActivity);
        assertTrue(requests.get(1).startsWith("/tags?reader=1234&site=North\n"));
    }

    @Test
    public void eachTagSendShowsTheReplyOnTheTagAndCountsFailures() {
        // EPC in the URL is replaced by each tag's EPC, so each tag gets its own request;
        // extraParameter null means no prompt before sending.
        httpDestination("/tag?epc=EPC", "each", null);
        // label is shown on the tag's row, text when that row is touched.
        reply = "{\"label\":\"Box 7\",\"text\":\"Shelf 3\"}";
        ScanActivity scan = scanTwo();
        host.waitFor(() -> dialogTexts().contains(String.format(string(R.string.HttpSentTags), 2)));
        assertTrue(requests.toString().contains("/tag?epc=E2801160600002054D5C8C11"));
        host.click(string(R.string.UgiAlertOk));

        host.find("Box 7");
        ((ListView) scan.findViewById(R.id.scan_tag_list)).performItemClick(null, 0, 0);
        host.pump(500);
        assertTrue(dialogTexts().contains("Shelf 3"));

        // Sent to a bad address, the failures are counted.
        settings().setDestinationKeysAndValues("destination", "http", "httpUrl", "http://127.0.0.1:1/tag", "whenToSend", "each");
        host.click(string(R.string.UgiAlertOk));
        host.click(string(R.string.ScanPageFooterStart));
        host.waitFor(() -> dialogTexts().contains(String.format(string(R.string.HttpSentTagsSomeFailed), 2, 2)));
    }

    @Test
    public void failedSendOffersRetryAndSendLaterWhichQueuesUntilTheServerAnswers() {
        httpDestination("/tags", "batch", null);
        // A 503 with the body busy makes the send fail, and the body is shown in the error dialog.
        status = 503;
        reply = "busy";
        ScanActivity scan = scanTwo();
        host.waitFor(() -> dialogTexts().contains(string(R.string.ErrorSendingTags)));
        assertTrue(dialogTexts().contains("busy"));

        host.click(string(R.string.Retry));
        // Retry sends a second request that fails too; the wait needs both that request and the
        // SendLater offer.
        host.waitFor(() -> requests.size() == 2 && dialogTexts().contains(string(R.string.SendLater)));
        host.click(string(R.string.SendLater));
        assertEquals(1, queued().getQueuedCount());
        // With one send queued the Scan page title gets the queued suffix with count 1.
        assertTrue(scan.getTitleTextToUse().endsWith(String.format(string(R.string.ScanPageTitleSuffixQueued), 1)));

        // Retried every 20 s until the server takes it.
        host.pump(20500);
        assertEquals(1, queued().getQueuedCount());
        status = 200;
        // Once the server answers 200, the next 20 s period sends it and the queue empties.
        host.pump(20000);
        host.waitFor(() -> queued().getQueuedCount() == 0);
        // With nothing queued, the title falls back to the Scan button text.
        assertEquals(string(R.string.HomePageScanButton), scan.getTitleTextToUse());
        // The last request matches the first attempt in URI and body, so queuing keeps the send
        // unchanged.
        assertEquals(requests.get(0), requests.get(requests.size() - 1));
    }

    @Test
    public void queuedSendsRunAtStartAndUnrunnableOnesAreDropped() {
        status = 503;
        Map<String, String> data = new HashMap<>();
        data.put("url", base + "/tags");
        data.put("data", "E200");
        // A class that cannot be found can't run the action, so nothing is queued.
        queued().queueAction("com.example.Gone", "sendQueued", data);
        assertEquals(0, queued().getQueuedCount());
        // Queuing runs the send at once: one request arrives, fails with 503, and the action stays
        // queued.
        queued().queueAction(Http.class.getName(), "sendQueued", data);
        host.waitFor(() -> requests.size() == 1);
        host.pump(500);
        assertEquals(1, queued().getQueuedCount());

        status = 200;
        // A new queue built as at app start picks up the action still waiting and sends it to the
        // server, now answering 200, making the second request.
        UgiQueuedActions atStart = new UgiQueuedActions(false);
        host.waitFor(() -> atStart.getQueuedCount() == 0);
        assertEquals(2, requests.size());
    }

    @Test
    public void aSendQueuedWhileAnotherIsSentGoesToo() {
        Map<String, String> data = new HashMap<>();
        data.put("url", base + "/tags");
        data.put("data", "E200");
        // Two sends queued back to back: the second is not lost while the first is still going
        // out, so two requests arrive and the queue empties.
        queued().queueAction(Http.class.getName(), "sendQueued", data);
        queued().queueAction(Http.class.getName(), "sendQueued", data);
        host.waitFor(() -> queued().getQueuedCount() == 0);
        assertEquals(2, requests.size());
    }

    @Test
    public void silentSendQueuesAFailureWithoutAsking() {
        httpDestination("/tags", "batch", null);
        status = 500;
        host.launch(null, 1000);
        // Replaces afterScan in the script so the scan's tags go to sendTags with false as second
        // argument.
        ElrolorRfidApp.javascript().getRuntime().executeVoidScript(
                "elrolor.ui.ScanPage.prototype.afterScan = function (tags, user, done) { this.sendTags(tags, false, done); };");
        settings().setScanConfigurationEntry("maxTagsToFind", 2);
        host.click(string(R.string.HomePageScanButton));
        host.click(string(R.string.ScanPageFooterStart));

        // The 500 reply queues the send by itself; no dialog is showing, so dialogTexts returns an
        // empty string.
        host.waitFor(() -> queued().getQueuedCount() == 1);
        assertEquals("", dialogTexts());
    }
}
