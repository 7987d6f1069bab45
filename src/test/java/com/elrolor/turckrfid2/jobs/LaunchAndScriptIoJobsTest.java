/*
 * Exercises the app end to end through AppHost: launch URLs that configure scans or switch the
 * custom app, custom apps loaded from a local file, an HTTP URL or a ZIP, and the script API for
 * files and HTTP. serve() starts a loopback HttpServer that records every request in hits and
 * answers from served. run() alternates short real sleeps with host.pump, so both the server's
 * threads and the app's event loop make progress. js() runs script in the running app's V8 runtime
 * and keeps pumping until the global out array holds enough entries, so the app must already be
 * launched and the script must define out.
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.Settings;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.destination.Clipboard;
import com.nordalio.api.Ugi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Launch URLs (jobs 22, 23), custom apps from a URL or ZIP (24), script files (25) and HTTP (26). */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndScriptIoJobsTest {
    /**
     * Each test gets a fresh host, because JUnit builds a new test instance for every test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Maps a request path to the bytes returned for it; a path with no entry is answered with 404.
     * Tests may add entries after serve() as long as they do so before the request is triggered.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Holds "METHOD path" in arrival order. It is appended under its own monitor because the
     * handler runs on the server's thread, not the test thread.
     */
    private final List<String> hits = new ArrayList<>();
    /**
     * Stays null in tests that never call serve(), which is why tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        // Every test starts with the reader from this file plugged in; these tests never edit it,
        // so the returned file is not kept.
        AppHost.plugInReader(new File("stubs/reader.json"));
    }

    /** Ends the task, so the SDK's static list of live activities does not carry it into the next test. */
    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        if (server != null)
            server.stop(0);
    }

    /** Serves the files in served, those under /slow after 300 ms; /echo answers with the method, content type and body it got. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, and the returned base URL carries the actual
        // one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before any answer, so /echo can repeat it and PUT
            // and POST bodies are always drained.
            String path = ex.getRequestURI().getPath(), in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (hits) {
                // The request is logged before the response is chosen, so misses that end in 404
                // appear in hits too.
                hits.add(ex.getRequestMethod() + " " + path);
            }
            // For example, a POST of {"a":1} sent as application/json comes back as "POST
            // application/json {"a":1}". Any other path returns its served entry, or null when
            // there is none.
            byte[] body = path.equals("/echo") ? (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + in).getBytes(StandardCharsets.UTF_8) : served.get(path);
            // The cache test relies on this header: both reads of /fresh.txt reach the server.
            if (path.startsWith("/fresh"))
                ex.getResponseHeaders().add("Pragma", "no-cache");
            // The delay makes two uncached reads of /slow.txt overlap; an interruption just ends
            // the wait early.
            if (path.startsWith("/slow"))
                try { Thread.sleep(300); } catch (InterruptedException e) { }
            // The HTTP test looks this header up as 'X-method', so that test expects header names
            // to match regardless of case.
            ex.getResponseHeaders().add("X-Method", ex.getRequestMethod());
            // A length of -1 sends no body at all, which is used for a 404; a 200 announces the
            // exact byte count.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                ex.getResponseBody().write(body);
            // Closing ends the exchange, so the client sees the end of the response.
            ex.close();
        });
        server.start();
        // The base has no trailing slash, so tests append paths that begin with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Arguments alternate between entry name and entry text, so zip("demo.js", s, "lib.js", LIB)
     * builds two entries. An odd count throws on namesAndTexts[i + 1].
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // This runs after try-with-resources has closed the stream, which writes the archive's
        // central directory; reading the bytes before that would give an incomplete archive.
        return bytes.toByteArray();
    }

    /** A custom app whose home page is titled by the script expression title. */
    private static String app(String title) {
        // title is spliced in as raw script, so callers pass a quoted literal such as "'Custom'"
        // or an expression such as "greeting()".
        return "var app = new elrolor.Application(function () { return new elrolor.ui.GadgetPage({ titleText: " + title + ", gadgets: [] }); });\n";
    }

    private static void writeLocal(String path, String text) throws Exception {
        // Paths are relative to the app's external files folder, so "apps/custom.js" written here
        // is the file that a link naming source=/apps/custom.js loads.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
        // Creates any missing folders, such as apps/, before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the app and the loopback server run for steps rounds of 10 ms. */
    private Activity run(int steps) throws Exception {
        // The 5 ms real sleep gives server threads time to answer; the 10 ms pump advances the
        // app. run(100) therefore allows about a second of app time.
        for (int i = 0; i < steps; i++) {
            Thread.sleep(5);
            host.pump(10);
        }
        return host.top();
    }

    private Activity launch(String uri) throws Exception {
        // After the launch, 100 rounds let the page and its scripts load before the top activity
        // is returned.
        host.launch(Uri.parse(uri), 500);
        return run(100);
    }

    /** Runs script in the app's runtime and the app until out holds n entries; returns out as JSON. */
    private String js(String script, int n) throws Exception {
        // The runtime belongs to the app's current script engine, so host.launch must have run
        // first.
        V8 runtime = ElrolorRfidApp.javascript().getRuntime();
        runtime.executeVoidScript(script);
        // Gives up after 300 rounds and returns whatever out holds, so a missing result shows up
        // as an assertion failure, not a hang. With n = 0 nothing is pumped.
        for (int i = 0; i < 300 && runtime.executeIntegerScript("out.length") < n; i++)
            run(1);
        return runtime.executeStringScript("JSON.stringify(out)");
    }

    private static String string(int id, Object... args) {
        // The resource is used as a format string, so string(R.string.ClipboardSentTags, 2) fills
        // in the count.
        return String.format(RuntimeEnvironment.getApplication().getString(id), args);
    }

    private static Dialog dialog() {
        // Fails the test when no dialog was ever shown or the latest one has been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static String message() {
        return dialog().<TextView>findViewById(R.id.ugi_dialog_message).getText().toString();
    }

    private static String title(Activity page) {
        // Throws ClassCastException if the page is not an ElrolorRfidActivity.
        return ((ElrolorRfidActivity) page).getTitleTextToUse();
    }

    @Test
    public void launchUrlScanConfiguresScansAndOpensTheDoneUrl() throws Exception {
        // doneUrl is encoded so its own ? and & stay inside one parameter. maxTagsToFind=2 with
        // startScanning=yes makes the clipboard destination report exactly 2 tags.
        ScanActivity scan = (ScanActivity) launch("elrolorrfid://scan?destination=clipboard&tagDataFormat=json&setPassword=pw"
                + "&volume=50&maxTagsToFind=2&startScanning=yes&doneUrl=" + Uri.encode("other://done?n=COUNT&e=EPC"));
        assertEquals(string(R.string.ClipboardSentTags, 2), message());
        // Confirming the report dialog is what opens the done URL, which then appears as the last
        // external intent.
        dialog().findViewById(R.id.ugi_dialog_right_button).performClick();
        host.pump(200);
        Intent done = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, done.getAction());
        // COUNT becomes 2 and EPC becomes the two 24-hex-digit EPCs joined by a comma.
        assertTrue(done.getDataString(), done.getDataString().matches("other://done\\?n=2&e=[0-9A-F]{24},[0-9A-F]{24}"));
        assertTrue(Clipboard.pasteFromClipboard().startsWith("["));
        Settings settings = ElrolorRfidApp.settings();
        assertEquals("pw", settings.scanConfigurationPassword);
        // volume=50 is stored as 0.5, so the link gives volume as a percentage.
        assertEquals(0.5, settings.volume, 0);

        // a wrong password changes nothing, not even a reset, and is reported once
        launch("elrolorrfid://scan?password=nope&resetConfiguration=yes&titleText=Dock&maxTagsToFind=3");
        assertEquals(string(R.string.ScanConfigurationPasswordIncorrect), message());
        assertTrue(settings.scanTitleText == null && settings.getDestinationExists() && settings.volume == 0.5);
        assertEquals(2, settings.getScanConfigurationIntEntry("maxTagsToFind"));
        // The refused link leaves the same scan page on top rather than opening another one.
        assertEquals(scan, host.top());
    }

    @Test
    public void launchUrlScanReportsBadKeysValuesAndDestinationsAndKeepsTheRest() throws Exception {
        // One link combines an out-of-range value, an unknown key and an unsupported destination,
        // and all three errors are expected in a single message.
        launch("elrolorrfid://scan?power=150&colour=red&destination=http&maxTagsToFind=7&startScanning=true");
        String m = message();
        for (String error : new String[] { string(R.string.InvokeViaUrlBadValueForKey, "power", "150"),
                string(R.string.InvokeViaUrlBadKey, "colour"), string(R.string.InvokeViaUrlInvalidDestination) })
            assertTrue(m, m.contains(error));
        // No inventory runs, even though startScanning was given.
        assertNull(Ugi.getSingleton().getActiveInventory());
        Settings settings = ElrolorRfidApp.settings();
        // The valid key in the same link is still applied.
        assertEquals(7, settings.getScanConfigurationIntEntry("maxTagsToFind"));
        dialog().findViewById(R.id.ugi_dialog_right_button).performClick();

        // values in any case; a reset first restores the defaults
        launch("elrolorrfid://scan?resetConfiguration=yes&tagType=HF&epcDisplay=ascii&geigerMode=no&destination=none");
        // The clean link shows no dialog; tagType=HF sets hf and destination=none removes the
        // destination.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && settings.hf && !settings.getDestinationExists());
        // The lower-case "ascii" from the link is stored as "Ascii".
        assertEquals("Ascii", settings.getScanConfigurationEntry("epcDisplay"));
        // The reset took maxTagsToFind from 7 back to 0.
        assertEquals(0, settings.getScanConfigurationIntEntry("maxTagsToFind"));
    }

    @Test
    public void launchUrlAppSwitchesToACustomAppAndBackToTheDefault() throws Exception {
        writeLocal("apps/custom.js", app("'Custom'"));
        Activity page = launch("elrolorrfid://app?source=/apps/custom.js&developerMode=yes");
        assertEquals("Custom", title(page));
        Settings settings = ElrolorRfidApp.settings();
        assertTrue(settings.developerMode);

        // without a source only the developer mode changes, and nothing reloads
        assertEquals(page, launch("elrolorrfid://app?developerMode=no"));
        assertTrue(!settings.developerMode && "/apps/custom.js".equals(settings.jsFilePath));

        // An empty source clears jsFilePath and brings back the default app, whose home page
        // offers the Scan button.
        launch("elrolorrfid://app?source=");
        assertNull(settings.jsFilePath);
        assertTrue(ElrolorRfidApp.javascript().isDefaultApp());
        host.find(string(R.string.HomePageScanButton));

        // with a configuration password set, only a link that gives it changes the source
        settings.scanConfigurationPassword = "pw";
        launch("elrolorrfid://app?source=/apps/custom.js");
        assertTrue(message().equals(string(R.string.ScanConfigurationPasswordIncorrect)) && settings.jsFilePath == null);
        dialog().findViewById(R.id.ugi_dialog_right_button).performClick();
        // The same link succeeds once it carries the matching password.
        assertEquals("Custom", title(launch("elrolorrfid://app?source=/apps/custom.js&password=pw")));
    }

    @Test
    public void launchUrlAppWithAMissingSourceFallsBackToTheDefaultApp() throws Exception {
        launch("elrolorrfid://app?source=/apps/missing.js");
        // The message ends with the path exactly as the link gave it.
        assertTrue(message(), message().endsWith("local file not found: /apps/missing.js"));
        dialog().findViewById(R.id.ugi_dialog_right_button).performClick();
        // After dismissal the app needs time to load the default app in place of the missing one.
        run(50);
        assertNull(ElrolorRfidApp.settings().jsFilePath);
        host.find(string(R.string.HomePageScanButton));
    }

    /**
     * greeting() returns the file base in effect when the script runs, so a page title built from
     * it shows which base an included file resolved against.
     */
    private static final String LIB = "function greeting() { return 'Hi from ' + elrolor.App.getFileBase(); }\n";

    @Test
    public void customAppFromAUrlReadsAndIncludesFilesUnderItsBase() throws Exception {
        String base = serve();
        // The page is returned at once titled 'Loading'; the relative read of lib.js completes
        // later, includes it, and retitles the page.
        served.put("/apps/web.js", ("var app = new elrolor.Application(function () {\n" +
                "    var page = new elrolor.ui.GadgetPage({ titleText: 'Loading', gadgets: [] });\n" +
                "    elrolor.read('lib.js', function () { elrolor.include('lib.js'); page.titleText = greeting(); });\n" +
                "    return page; });\n").getBytes(StandardCharsets.UTF_8));
        served.put("/apps/lib.js", LIB.getBytes(StandardCharsets.UTF_8));
        // Setting jsFilePath directly and launching with no URI makes the app load the remote
        // script at startup.
        ElrolorRfidApp.settings().jsFilePath = base + "/apps/web.js";
        host.launch(null, 500);
        // The base of web.js is its folder, base + "/apps/", so the relative 'lib.js' resolves to
        // /apps/lib.js.
        assertEquals("Hi from " + base + "/apps/", title(run(100)));
        // Each file is fetched exactly once, the script first.
        assertEquals("[GET /apps/web.js, GET /apps/lib.js]", hits.toString());
    }

    @Test
    public void customAppFromAZipIncludesFromItsCacheBase() throws Exception {
        String base = serve();
        // demo.zip holds demo.js, named after the archive, plus lib.js. demo.js includes lib.js
        // before it builds the app.
        served.put("/apps/demo.zip", zip("demo.js", "elrolor.include('lib.js');\n" + app("greeting()"), "lib.js", LIB));
        // bad.zip holds no bad.js, so it has no script named after the archive.
        served.put("/apps/bad.zip", zip("other.js", app("'Other'")));
        ElrolorRfidApp.settings().jsFilePath = base + "/apps/demo.zip";
        host.launch(null, 500);
        String title = title(run(100));
        assertTrue(title, title.startsWith("Hi from cache://") && title.endsWith("demo/"));

        // a ZIP without the script named after it is refused
        launch("elrolorrfid://app?source=" + Uri.encode(base + "/apps/bad.zip"));
        assertEquals("ZIP file bad.zip does not contain bad.js", message());
    }

    @Test
    public void scriptFilesWriteAppendReadRenameListAndDelete() throws Exception {
        // Launching the default app provides the runtime that js() uses.
        host.launch(null, 1000);
        // With n = 0 nothing is pumped, yet the expected second entry is the write callback's
        // null, so that local callback has already run before the next push. fileSize is 10
        // because "one" (3 bytes) plus {"n":2} (7 bytes) were stored.
        String out = js("var out = [elrolor.write('/a.txt', 'one')];\n" +
                "elrolor.appendFile('/a.txt', { n: 2 });\n" +
                "elrolor.write('/b.json', { x: [1, 2] }, function (error) { out.push(error); });\n" +
                "out.push(elrolor.read('/a.txt'), elrolor.readJSON('/b.json').x[1], elrolor.fileSize('/a.txt'));\n" +
                "out.push(elrolor.renameFile('/a.txt', '/c.txt'), elrolor.fileExists('/a.txt'), elrolor.listFiles('/').sort().join());\n" +
                "elrolor.deleteFile('/b.json');\n" +
                "out.push(elrolor.listFiles('/').join());\n" +
                // a relative path without a file base, and paths out of the app's folder
                "out.push(elrolor.write('c.txt', 'x'), elrolor.read('c.txt'), elrolor.write('/../c.txt', 'x'), elrolor.renameFile('/c.txt', '/../c.txt'));", 0);
        // Reading the results in order: a successful write returns null, a relative path with no
        // file base is refused, reading it gives null, and paths that climb out of the app's
        // folder are refused.
        assertEquals("[null,null,\"one{\\\"n\\\":2}\",2,10,true,false,\"b.json,c.txt\",\"c.txt\"," +
                "\"illegal path: c.txt\",null,\"putFile: illegal path: /../c.txt\",false]", out);
    }

    @Test
    public void remoteFilesAreCachedForTheAppLifetimeUnlessRefusedAndWrittenWithPut() throws Exception {
        String base = serve();
        served.put("/data.txt", "d".getBytes(StandardCharsets.UTF_8));
        served.put("/fresh.txt", "f".getBytes(StandardCharsets.UTF_8));
        host.launch(null, 1000);
        // read() passes noCache as the fourth argument of elrolor.read and collects each result in
        // out.
        js("var out = [], B = '" + base + "';\n" +
                "function read(path, noCache) { elrolor.read(B + path, function (t) { out.push(t); }, 'Reading', noCache); }", 0);
        String[] reads = { "read('/data.txt')", "read('/data.txt')", "read('/data.txt', true)", "read('/fresh.txt')", "read('/fresh.txt')",
                "read('/none.txt')", "elrolor.write(B + '/echo', 'w', function (e) { out.push(e); })",
                "elrolor.write(B + '/none.txt', 'w', function (e) { out.push(e); })", "out.push(elrolor.fileSize(B + '/data.txt'))" };
        String out = null;
        // Each call waits for i + 1 entries, so every request finishes before the next one starts
        // and the order of hits is predictable.
        for (int i = 0; i < reads.length; i++)
            out = js(reads[i], i + 1);
        // Three reads of /data.txt cause two GETs: the second is served from the cache and the
        // third skips it. A remote fileSize gives -1 and sends no request.
        assertEquals("[\"d\",\"d\",\"d\",\"f\",\"f\",null,null,\"Not Found\",-1]", out);
        assertEquals("[GET /data.txt, GET /data.txt, GET /fresh.txt, GET /fresh.txt, GET /none.txt, PUT /echo, PUT /none.txt]", hits.toString());

        // two overlapping uncached reads each get the file
        served.put("/slow.txt", "s".getBytes(StandardCharsets.UTF_8));
        // out is cleared first. The 300 ms delay on /slow paths makes the two uncached reads
        // overlap, and both still receive "s".
        assertEquals("[\"s\",\"s\"]", js("out = []; read('/slow.txt', true); read('/slow.txt', true);", 2));
    }

    @Test
    public void scriptHttpGetPostPutAndDelete() throws Exception {
        String base = serve();
        served.put("/item", "thing".getBytes(StandardCharsets.UTF_8));
        host.launch(null, 1000);
        // The calls are nested in callbacks so they run in a fixed order. The 11 entries awaited
        // are 3 from GET plus 2 each from POST, PUT, DELETE and the bad address.
        String out = js("var out = [], B = '" + base + "';\n" +
                "elrolor.urlGet(B + '/item', function (body, code, message, headers) { out.push(body, code, headers['X-method']);\n" +
                " elrolor.urlPost(B + '/echo', { a: 1 }, function (body, code) { out.push(body, code);\n" +
                "  elrolor.urlPut(B + '/echo', 'p', function (code, message) { out.push(code, message);\n" +
                "   elrolor.urlDelete(B + '/gone', function (code, message) { out.push(code, message);\n" +
                // a bad address
                "    elrolor.urlGet('nowhere', function (body, code) { out.push(body, code); }); }); }, null, 'text/plain'); }, 'Sending', 'application/json'); });", 11);
        // An unresolvable address gives a null body and code 0; the DELETE of /gone gets 404
        // because nothing is served there.
        assertEquals("[\"thing\",200,\"GET\",\"POST application/json {\\\"a\\\":1}\",200,200,\"OK\",404,\"Not Found\",null,0]", out);
    }
}
