/*
 * Writes a custom JavaScript app to jobs.js, points the settings at it and launches, then drives
 * the script API by running snippets in the app's J2V8 runtime. Scripts push results into the
 * global array out; js runs a snippet, pumps the app for a given time and returns out as JSON, so
 * each test ends by comparing one string that records the order the callbacks ran in. Dialogs are
 * answered through Robolectric's latest dialog and external activities through the intents the
 * host records. Tag work is checked both in callbacks and in the reader file that plugInReader
 * returns.
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.ResponseWebViewActivity;
import com.elrolor.turckrfid2.gadgets.GadgetContainerRelativeLayout;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.server.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The script API of a custom app: dialogs and helpers (27), pages (28), scanning (29), one-tag work (30), barcode, email, pictures, trigger (31). */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiJobsTest {
    private final AppHost host = new AppHost();
    /**
     * The reader file the app uses; tests read it to see what tag writes did and edit it to press
     * the trigger.
     */
    private File reader;

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        reader = AppHost.plugInReader(new File("stubs/reader.json"));
    }

    /** Starts a custom app whose home is an empty GadgetPage named Jobs; script is added after it. */
    private void start(String script) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "jobs.js");
        // The prelude defines out, home and app before script, so every test script can use them;
        // home is the page the app opens on.
        Files.write(file.toPath(), ("var out = [], home = new elrolor.ui.GadgetPage({ titleText: 'Jobs', gadgets: [] });\n" +
                "var app = new elrolor.Application(function () { return home; });\n" + script).getBytes("UTF-8"));
        // Set before launch so the app loads jobs.js when it starts.
        ElrolorRfidApp.settings().jsFilePath = "/jobs.js";
        host.launch(null, 1000);
    }

    /** Runs script in the app's runtime, then the app for ms, and returns out as JSON. */
    private String js(String script, int ms) {
        ElrolorRfidApp.javascript().getRuntime().executeVoidScript(script);
        host.pump(ms);
        // JSON.stringify keeps types, so numbers appear unquoted, null as null and strings quoted
        // in the expected strings.
        return ElrolorRfidApp.javascript().getRuntime().executeStringScript("JSON.stringify(out)");
    }

    /** Runs the app until out holds n entries (for work on other threads). */
    private void waitFor(int n) {
        // Polls out.length in the runtime until it reaches n.
        host.waitFor(() -> ElrolorRfidApp.javascript().getRuntime().executeIntegerScript("out.length") >= n);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so presses never go to a closed dialog.
        assertTrue(d.isShowing());
        return d;
    }

    private static void press(int id) {
        dialog().findViewById(id).performClick();
    }

    @Test
    public void dialogsAndHelpers() throws Exception {
        start("");
        js("elrolor.App.showOk('T', 'M', function () { out.push('ok'); });", 100);
        // The right button is OK and calls back with ok.
        press(R.id.ugi_dialog_right_button);
        js("elrolor.App.showOkCancel('T', 'M', function () { out.push('yes'); }, function () { out.push('no'); });", 100);
        // The left button of OK and Cancel is cancel, so no is pushed.
        press(R.id.ugi_dialog_left_button);
        js("elrolor.App.showToast('Saved', 'twice');", 100);
        // The two arguments are joined by a newline in the toast.
        assertEquals("Saved\ntwice", ShadowToast.getTextOfLatestToast());
        js("elrolor.App.showChoices('Pick', ['a', 'b'], function (i, s) { out.push(i + s); });", 100);
        // Picking item 1 and then OK calls back with index and text, pushed as 1b.
        dialog().<ListView>findViewById(R.id.ugi_dialog_choices).performItemClick(null, 1, 1);
        press(R.id.ugi_dialog_right_button);
        js("elrolor.App.showMenu('Menu', ['one', function () { out.push('one'); }, 'two', function () { out.push('two'); }]);", 100);
        ((ViewGroup) dialog().findViewById(R.id.ugi_dialog_menu_item_container)).getChildAt(1).performClick();
        // an empty name is refused by the script's validator
        js("elrolor.App.showTextInput('Name', function (t) { out.push(t); }, null, null, 'text', '', 'Save', false, function (t) { return t.length > 0; });", 100);
        // With the field empty the validator returns false, so Save is disabled until Ann is
        // typed.
        assertTrue(!dialog().findViewById(R.id.ugi_dialog_right_button).isEnabled());
        dialog().<EditText>findViewById(R.id.ugi_dialog_edit_text).setText("Ann");
        press(R.id.ugi_dialog_right_button);
        // A pad from 0 to 99; pressing 4 then enter pushes the number 4, which stays unquoted in
        // the JSON.
        js("home.showNumberEntry('N', 'Count', 0, 99, true, function (n) { out.push(n); });", 100);
        AppHost.find(dialog().getWindow().getDecorView(), "4").performClick();
        dialog().findViewById(R.id.hex_decimal_keyboard_enter).performClick();
        // The timer fires 300 ms later, inside the 400 ms of the next js call, so timer comes last
        // in out.
        js("elrolor.App.showWaiting('Wait'); elrolor.App.updateWaiting('Still'); setTimeout(function () { elrolor.App.hideWaiting(); out.push('timer'); }, 300);", 100);
        // updateWaiting replaced the text shown by showWaiting.
        assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains("Still"));
        // Round trips for clipboard and theme color, the two hex conversions, and the languages;
        // after de-DE and en are set, getLocale gives en, and the list is emptied afterwards.
        String out = js("elrolor.App.setClipboard('clip'); out.push(elrolor.App.getClipboard());" +
                "elrolor.App.setThemeColor('#ff0000'); out.push(elrolor.App.getThemeColor());" +
                "out.push(elrolor.stringToHexString('Hé'), elrolor.hexStringToString('4869'));" +
                "elrolor.App.setLanguages(['de-DE', 'en']); out.push(elrolor.App.getLanguages().join(), elrolor.App.getLocale());" +
                "elrolor.App.setLanguages([]);", 400);
        assertEquals("[\"ok\",\"no\",\"1b\",\"two\",\"Ann\",4,\"clip\",\"#ff0000\",\"48C3A9\",\"Hi\",\"de-DE,en\",\"en\",\"timer\"]", out);
    }

    /** Where the view showing text lies across the window. */
    private int x(String text) {
        // getLocationInWindow fills x then y; only x is returned, for left-to-right checks.
        int[] at = new int[2];
        AppHost.find(host.top().getWindow().getDecorView(), text).getLocationInWindow(at);
        return at[0];
    }

    private String readerFile() throws Exception {
        return new String(Files.readAllBytes(reader.toPath()), "UTF-8");
    }

    @Test
    public void gadgetAndListPagesWithReturnedData() throws Exception {
        // at builds a position from two parent ratios, x then y, while other gadgets use named
        // places such as bottom.left; onCreate sets the byte grid to 0102 with start offset 4,
        // read back below.
        start("function at(x, y) { return [{ type: 'parent', ratio: x }, { type: 'parent', ratio: y }]; }\n" +
                "var G = elrolor.ui.Gadget, list, grid = new G.ByteGrid({ position: at(0.1, 0.1) });\n" +
                "var page = new elrolor.ui.GadgetPage({ titleText: 'Gadgets', gadgets: [ grid,\n" +
                "  new G.Text({ id: 'name', text: 'Name', editable: true, position: 'bottom.center' }),\n" +
                "  new G.Button({ text: 'Open list', position: 'bottom.left', click: function () {\n" +
                "    elrolor.App.showPage(list, function (data) { out.push('back:' + data); }); } }),\n" +
                "  new G.TextAndImageButton({ text: 'Both', image: '@drawable/scan_button', position: 'bottom.right' }),\n" +
                "  new G.SegmentedControl({ segments: ['Hex', 'Dec'], initialSelection: 0, position: at(0.6, 0.1),\n" +
                "    change: function (i) { out.push('seg' + i); } }),\n" +
                "  new G.StatusImage({ position: at(0.4, 0.3) }), new G.Image({ image: '@drawable/logo_elrolor', position: at(0.1, 0.5) }),\n" +
                "  new G.ImageButton({ id: 'ib', image: '@drawable/generic_button', position: at(0.7, 0.5) }) ] });\n" +
                "page.onCreate = function () { grid.setData('0102', null, 4, true); };\n" +
                "list = new elrolor.ui.ListPage({ titleText: 'Form', items: [ { type: 'category', title: 'Values' },\n" +
                "  { type: 'yesno', title: 'On', key: 'on', initialValue: true },\n" +
                "  { type: 'slider', title: 'Level', key: 'level', initialValue: 0.25 },\n" +
                "  { type: 'textedit', title: 'Note', key: 'note', initialValue: 'x' },\n" +
                "  { type: 'choices', title: 'Mode', key: 'mode', choices: ['Fast', 'Slow'], values: ['f', 's'], initialSelection: 1 },\n" +
                "  { type: 'numberSpinner', title: 'Count', key: 'count', initialValue: 3 },\n" +
                "  { type: 'action', title: 'Done', click: function () {\n" +
                "    var v = list.getValues(); out.push([v.on, v.level, v.note, v.mode, v.count].join()); list.goBack('saved'); } } ] });\n");
        js("elrolor.App.showPage(page);", 500);
        // Clicking the Dec segment pushes seg1.
        host.click("Dec");
        // Every gadget is placed without a script error, each where its position puts it.
        assertNull(ShadowDialog.getLatestDialog());
        // The three bottom gadgets lie left, center and right in that order.
        assertTrue(x("Open list") < x("Name") && x("Name") < x("Both"));
        // Pushes what onCreate set and the image button's visibility: 0102, 4 and true.
        js("out.push(grid.getOriginalData(), grid.getStartOffset(), page.findGadget('ib').isVisible());", 0);
        host.click("Open list");
        View root = host.top().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.static_list_item_edit_text_edit)).setText("typed");
        root.findViewById(R.id.static_list_item_number_button_plus).performClick();
        // Done pushes the joined values, then goBack('saved') closes the list and hands saved to
        // showPage's callback.
        host.click("Done");
        assertEquals("Gadgets", ((ElrolorRfidActivity) host.top()).getTitleTextToUse());
        js("elrolor.App.showUrlPage('http://127.0.0.1:9/reply', function () { out.push('url'); });", 500);
        WebView web = host.top().findViewById(R.id.response_web_view_webView);
        // Only the loaded URL is checked; the back button then runs the page's callback, pushing
        // url.
        assertEquals("http://127.0.0.1:9/reply", shadowOf(web).getLastLoadedUrl());
        host.top().findViewById(R.id.response_web_view_backButton).performClick();
        js("elrolor.App.showHtmlPage('<b>Hi</b>', function () { out.push('html'); });", 500);
        web = host.top().findViewById(R.id.response_web_view_webView);
        // The inline HTML reaches the web view through loadData, and back pushes html.
        assertEquals("<b>Hi</b>", shadowOf(web).getLastLoadData().data);
        host.top().findViewById(R.id.response_web_view_backButton).performClick();
        // An empty script with 500 ms lets the last callback run before out is read.
        String out = js("", 500);
        assertEquals("[\"seg1\",\"0102\",4,true,\"true,0.25,typed,s,4\",\"back:saved\",\"url\",\"html\"]", out);
    }

    @Test
    public void gadgetRules() throws Exception {
        // Besides the rules named below, an ImageButton with both click handlers and a
        // SegmentedControl without a position are shown.
        start("var G = elrolor.ui.Gadget, gadgets = [], seg = new G.SegmentedControl({ segments: ['A', 'B'] });\n" +
                "for (var i = 0; i < 4; i++) gadgets.push(new G.Button({ text: 'C' + i, position: 'curve' }));\n" +
                "var page = new elrolor.ui.GadgetPage({ titleText: 'Rules', gadgets: gadgets.concat([\n" +
                "  new G.Text({ text: 'Dp', position: [20, 30], padding: [1, 2] }),\n" +
                "  new G.ImageButton({ image: '@drawable/generic_button', click: function () {}, longClick: function () {} }),\n" +
                "  seg ]) });\n");
        // The runtime's live object handles before the page is shown, compared after it closes.
        long handles = ElrolorRfidApp.javascript().getRuntime().getObjectReferenceCount();
        // four curve gadgets, a padding of the wrong length and a position in plain dp
        js("elrolor.App.showPage(page);", 500);
        ElrolorRfidActivity activity = (ElrolorRfidActivity) host.top();
        // [20, 30] is taken as dp, so the text's x equals dpToPx(20).
        assertEquals(UgiUiUtil.dpToPx(20), host.find("Dp").getX(), 0);
        // the control keeps its own segments handle once shown
        assertEquals("[\"A,B\"]", js("out.push(_elrolor_ui_Gadget_SegmentedControl.getSegments(seg).join());", 0));
        // rebuilding the container keeps only the new background and gadgets
        GadgetContainerRelativeLayout container = activity.findViewById(R.id.gadget_container_view);
        // Calling setV8Object again with the same object must leave as many children as before.
        int views = container.getChildCount();
        container.setV8Object(activity, activity.v8Object);
        assertEquals(views, container.getChildCount());
        // closing the page releases every handle its gadgets hold
        js("page.goBack();", 500);
        assertEquals(handles, ElrolorRfidApp.javascript().getRuntime().getObjectReferenceCount());
    }

    @Test
    public void scanTagsWithEpcListFilterAndRepeatFinds() throws Exception {
        // scan passes a completion, an EPC list, a filter and a repeat-find handler that counts
        // its calls in repeats.
        start("var repeats = 0;\n" +
                "function scan(epcs, filter) { elrolor.App.scanTags({ geigerMode: true }, function (tag) { out.push(tag.epcHex); },\n" +
                "  function (flag) { out.push('stopped ' + flag); }, epcs, filter, function (tag) { repeats++; }); }\n");
        // Of the three listed EPCs the filter rejects 300833B2DDD9014000000001, so only two reach
        // the found callback.
        js("scan(['E2801160600002054D5C8C11', '300833B2DDD9014000000001', 'AD9A14001B8C3C9C0000A1B2'],\n" +
                "  function (epc) { return epc != '300833B2DDD9014000000001'; });", 500);
        // Pushes 2 scanned tags, true for more than one read of AD9A14001B8C3C9C0000A1B2 and null
        // for an EPC never scanned; stopScanTags then calls the completion with true.
        String out = js("out.push(elrolor.App.getScannedTags().length, elrolor.App.getTagReadState({ epcHex: 'AD9A14001B8C3C9C0000A1B2' }).totalReads > 1,\n" +
                "  elrolor.App.getTagReadState({ epcHex: '3034257BF7194E4000001A85' }));\n" +
                "elrolor.App.stopScanTags();", 500);
        assertEquals("[\"E2801160600002054D5C8C11\",\"AD9A14001B8C3C9C0000A1B2\",2,true,null,\"stopped true\"]", out);
        // HF Geiger mode reports the repeat finds of the HF tag
        out = js("out = []; elrolor.settings.setHf(true); scan(); setTimeout(function () { out.push(repeats > 2); elrolor.App.stopScanTags(); }, 500);", 1000);
        assertEquals("[\"E0040150A1B2C3D4\",true,\"stopped true\"]", out);
    }

    @Test
    public void oneTagReadWriteCommissionPasswordsAndKill() throws Exception {
        // done pushes the EPC, with a space and the User hex when read, then the error, which is
        // null on success.
        start("function done(tag, err) { out.push(tag ? tag.epcHex + (tag.userHex ? ' ' + tag.userHex : '') : null, err); }\n");
        // A minimum and maximum of 4 read User memory, giving the 8 hex digits 48656C6C after the
        // EPC.
        js("elrolor.App.scanOneTag('Reading', { readUserMemoryMin: 4, readUserMemoryMax: 4 }, done,\n" +
                "  function (epc) { return epc == '300833B2DDD9014000000001'; });", 1000);
        // writeOffset 2 puts ABCDEF after two zero bytes, as the file check for 0000ABCDEF00
        // shows.
        js("elrolor.App.writeOneTag('Finding', 'Writing', 'E2801160600002054D5C8C11', 'ABCDEF', { writeOffset: 2 }, null, done);", 1000);
        // Writes the new EPC and access password 11223344, sets the password and locks; the reader
        // file then holds both.
        js("elrolor.App.commissionOneTag('Finding', 'Writing', '3034257BF7194E4000001A85', '111122223333444455556666',\n" +
                "  { password: '11223344', setPassword: true, lock: true }, done);", 1000);
        js("elrolor.App.setKillPasswordForTag('Finding', 'Setting', 'E2801160600002054D5C8C11', 'CAFEBABE', 0, false, done);", 1000);
        // a wrong kill password, then the right one
        js("elrolor.App.killOneTag('Finding', 'Killing', '300833B2DDD9014000000001', '1234', done);", 1000);
        // The wrong kill password gives the wrong-password error, then ABCD kills the tag and it
        // leaves the reader file.
        String out = js("elrolor.App.killOneTag('Finding', 'Killing', '300833B2DDD9014000000001', 'ABCD', done);", 1000);
        String wrong = RuntimeEnvironment.getApplication().getString(R.string.UgiTagAccessErrorWrongPassword);
        assertEquals("[\"300833B2DDD9014000000001 48656C6C\",null,\"E2801160600002054D5C8C11\",null,\"3034257BF7194E4000001A85\",null," +
                "\"E2801160600002054D5C8C11\",null,\"300833B2DDD9014000000001\",\"" + wrong + "\",\"300833B2DDD9014000000001\",null]", out);
        String file = readerFile();
        // The file is the assert message, so a failure prints it.
        assertTrue(file, file.contains("\"user\": \"0000ABCDEF00") && !file.contains("300833B2DDD9014000000001"));
        assertTrue(file, file.contains("\"epc\": \"111122223333444455556666\"") && file.contains("\"accessPassword\": \"11223344\"") && file.contains("\"killPassword\": \"CAFEBABE\""));
    }

    @Test
    public void barcodeEmailPictureLocationAndTrigger() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File outbox = Files.createTempDirectory("outbox").toFile();
        // Mail goes to ServerStandIn, serving stubs/server and writing into outbox, which
        // waitForMail reads.
        UgiServer.getSingleton().setServerUrlBase(ServerStandIn.start(new File("stubs/server"), outbox));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        fix.setTime(System.currentTimeMillis());
        // Location permission and a GPS fix at latitude 48.5, so getLocation can report it.
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        start("function log(x) { out.push(x); }\n");
        try {
            // scanBarcode's callback gets an object whose ascii is pushed as 0123456789012.
            js("elrolor.App.scanBarcode('Scan', function (b) { log(b.ascii); });", 2000);
            // a bad address is refused, a good one reaches the server
            js("elrolor.App.sendEmail('Bad', 'body', 'nobody', log); elrolor.App.sendEmail('Hi', 'Tags: 2', 'ops@example.com', log);", 100);
            // Three entries: the barcode, the bad address error, then null for the mail that went
            // out.
            waitFor(3);
            assertTrue(host.waitForMail(outbox).contains("Tags: 2"));
        } finally {
            // Stopped in finally, so a failed wait still stops the server.
            ServerStandIn.stop();
        }
        // The completion gets true and reads the fix, pushing true 48.5.
        js("elrolor.startLocationServices(function (ok) { var l = elrolor.getLocation(); log(ok + ' ' + l.latitude); elrolor.stopLocationServices(); });", 2000);
        // without a completion function the services start all the same
        js("elrolor.startLocationServices(); setTimeout(function () { log(elrolor.isLocationServicesStarted()); elrolor.stopLocationServices(); }, 1500);", 2000);

        // the gallery answers with a large picture, subsampled and not cropped for a zero height
        File picked = new File(context.getCacheDir(), "picked.png");
        // A 2000x1500 picture is saved at 1000x750 by choosePicture with height 0, as the assert
        // below shows.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        try (FileOutputStream stream = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        js("elrolor.App.choosePicture('Pick', 'photo.png', 100, 0, log); ", 100);
        // The chooser is the last external intent the host recorded, answered with the picked
        // file's Uri.
        Intent chooser = host.external.get(host.external.size() - 1);
        shadowOf(host.top()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        host.pump(100);
        js("elrolor.App.takePicture('Photo', null, 'photo2.png', 10, 10, log);", 100);
        Intent camera = host.external.get(host.external.size() - 1);
        // the camera app writes its photo where EXTRA_OUTPUT points
        File photo = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (FileOutputStream stream = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, null);
        host.pump(100);
        // the camera's result reaching a page that took no photo, as one made anew while the
        // camera app was open, is dropped
        js("elrolor.App.showPage(new elrolor.ui.GadgetPage({ titleText: 'New', gadgets: [] }));", 500);
        // The same result given to the new page pushes nothing.
        shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, null);
        host.pump(100);

        // The returned key is kept for removal; setting the trigger to true in the reader file
        // fires the listener once with true.
        js("var key = elrolor.addOnPD67TriggerButtonChangedListener(function (down) { log('trigger ' + down); });", 100);
        Files.write(reader.toPath(), readerFile().replace("\"trigger\": false", "\"trigger\": true").getBytes("UTF-8"));
        js("", 1000);
        // Removing an unknown key is accepted; after removal, releasing the trigger pushes
        // nothing.
        js("elrolor.removeOnPD67TriggerButtonChangedListener(key); elrolor.removeOnPD67TriggerButtonChangedListener('none');", 100);
        Files.write(reader.toPath(), readerFile().replace("\"trigger\": true", "\"trigger\": false").getBytes("UTF-8"));
        String out = js("", 1000);
        assertEquals("[\"0123456789012\",\"" + context.getString(R.string.EmailInvalidAddress) + "\",null,\"true 48.5\",true,\"photo.png\",\"photo2.png\",\"trigger true\"]", out);
        Bitmap saved = BitmapFactory.decodeFile(ElrolorRfidApp.cache().getLocalFile("photo.png").getPath());
        // Half of each side: 2000x1500 became 1000x750.
        assertEquals("1000x750", saved.getWidth() + "x" + saved.getHeight());
        assertTrue(ElrolorRfidApp.cache().getLocalFile("photo2.png").length() > 0 && !photo.exists());
    }

    /** Robolectric's own web view, like Android's, has no URL until the inline page commits. */
    @Test
    @Config(shadows = ShadowWebView.class)
    public void htmlPageOpensBeforeItHasAUrl() throws Exception {
        start("");
        js("elrolor.App.showHtmlPage('<b>Hi</b>');", 500);
        // Reload stays disabled while the inline page has no URL.
        assertTrue(!host.top().findViewById(R.id.response_web_view_reloadButton).isEnabled());
    }

    @Test
    public void listPageRules() throws Exception {
        // getCount and getItem supply the rows from made instead of items; the choices item's
        // initialSelection none matches no value.
        start("var made = [{ type: 'textedit', key: 'a', initialValue: 'a' }, { type: 'textedit', key: 'b', initialValue: 'b' },\n" +
                "  { type: 'choices', title: 'C', key: 'c', choices: ['X'], values: ['x'], initialSelection: 'none' }];\n" +
                "var list = new elrolor.ui.ListPage({ titleText: 'Rules' });\n" +
                "list.getCount = function () { return made.length; }; list.getItem = function (i) { return made[i]; };\n");
        js("elrolor.App.showPage(list);", 500);
        // a recycled text row leaves the item it showed before as it was
        ListView listView = host.top().findViewById(R.id.static_list_list);
        // Row 0's view is passed as convertView for row 1; getValues below still reads a for item
        // 0.
        listView.getAdapter().getView(1, listView.getAdapter().getView(0, null, listView), listView);
        // an item added to a list from getCount and getItem runs its own handler
        js("list.addItem({ type: 'action', title: 'Added', click: function () { out.push('added'); } }, 3);", 500);
        // Added lands at index 3, after the three rows from made.
        host.click("Added");
        // an unmatched initial choice has no value; an item added to the script's own items goes in
        // once, and an item without a type is a script error
        String out = js("var v = list.getValues(); out.push(v.a, v.b, v.c);" +
                "list.items = [{ type: 'textedit', key: 'd', initialValue: 'd' }, { title: 'untyped' }];" +
                "list.addItem({ type: 'textedit', key: 'e', initialValue: 'e' }, 1); v = list.getValues(); out.push(v.d, v.e, list.items.length);", 500);
        // Length 3 is d, the untyped item and e; c is null as no choice matched.
        assertEquals("[\"added\",\"a\",\"b\",null,\"d\",\"e\",3]", out);
        // getShownDialogs also holds dialogs already closed or replaced, unlike the latest dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> AppHost.texts(d.getWindow().getDecorView()).contains("Unknown list type: null")));
    }

    @Test
    public void dialogRules() throws Exception {
        start("");
        // an unknown input type is a script error
        js("elrolor.App.showTextInput('Code', null, null, null, 'secret');", 100);
        // The script error is searched in every shown dialog, as the error dialog need not be the
        // latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> AppHost.texts(d.getWindow().getDecorView()).contains("Unknown input type: secret")));
        // hideLastUIShown closes a dialog without its callback
        js("elrolor.App.showOk('T', 'M', function () { out.push('ok'); }); elrolor.App.hideLastUIShown();", 100);
        // hideLastUIShown closed the OK dialog and pushed nothing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // a number the script refuses keeps the pad open; cancelling the waiting dialog calls back
        js("home.showNumberEntry('N', 'Even', 0, 99, true, function (n) { out.push(n); }, function (n) { return n % 2 == 0; });", 100);
        AppHost.find(dialog().getWindow().getDecorView(), "3").performClick();
        // 3 is odd, so enter leaves the pad open; backspace clears it, and 8 is then accepted and
        // pushed.
        press(R.id.hex_decimal_keyboard_enter);
        press(R.id.hex_decimal_keyboard_backspace);
        AppHost.find(dialog().getWindow().getDecorView(), "8").performClick();
        press(R.id.hex_decimal_keyboard_enter);
        js("elrolor.App.showWaiting('Wait', function () { out.push('cancelled'); });", 100);
        // The left button cancels the waiting dialog and runs its cancel callback.
        press(R.id.ugi_dialog_left_button);
        assertEquals("[8,\"cancelled\"]", js("", 100));
    }

    @Test
    public void oneTagAndScanRules() throws Exception {
        // done pushes the User hex when present, else the EPC, then the error.
        start("function done(tag, err) { out.push(tag ? tag.userHex || tag.epcHex : null, err); }\n");
        // locked User memory needs the access password
        js("elrolor.App.writeOneTag(null, null, 'AD9A14001B8C3C9C0000A1B2', '0102', {}, null, done);", 1000);
        // The first write failed with the password-required error; with password 0x12345678 the
        // write succeeds.
        js("elrolor.App.writeOneTag(null, null, 'AD9A14001B8C3C9C0000A1B2', '0102', {}, { password: 0x12345678 }, done);", 1000);
        // an offset reads User memory after the find
        js("elrolor.App.scanOneTag(null, { readUserMemoryMin: 2, readUserMemoryMax: 2, readUserMemoryOffset: 2 }, done, " +
                "function (epc) { return epc == 'AD9A14001B8C3C9C0000A1B2'; });", 1000);
        // no tag: cancelling the waiting dialog ends it with neither tag nor error
        js("elrolor.App.scanOneTag('Reading', {}, done, function () { return false; });", 500);
        // Cancel ends the one-tag scan, pushing null and null.
        press(R.id.ugi_dialog_left_button);
        // a second scanTags while one runs is ignored; the scanned tags exist only while it runs
        String out = js("elrolor.App.scanTags({}, function (t) { out.push(t.epcHex); }, null, '3034257BF7194E4000001A85');" +
                "elrolor.App.scanTags({}, function (t) { out.push('second'); });" +
                "setTimeout(function () { elrolor.App.stopScanTags(); }, 300);" +
                "setTimeout(function () { out.push(elrolor.App.getScannedTags()); }, 600);", 1000);
        String required = RuntimeEnvironment.getApplication().getString(R.string.UgiTagAccessErrorPasswordRequired);
        // In order: the refused write, the written tag, 4352 read at offset 2, the cancel's two
        // nulls, the one EPC the first scanTags was limited to, and null from getScannedTags after
        // the stop.
        assertEquals("[\"AD9A14001B8C3C9C0000A1B2\",\"" + required + "\",\"AD9A14001B8C3C9C0000A1B2\",null,\"4352\",null,null,null,\"3034257BF7194E4000001A85\",null]", out);
        // User memory starts with the written 0102 and holds 4352 at offset 2, the value the
        // offset read returned.
        assertTrue(readerFile().contains("\"user\": \"010243524554"));
    }
}
