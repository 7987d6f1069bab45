/*
 * Tests the Read/Write page against a reader described by a JSON file. The tests rewrite that file
 * both to set up a case (open keeps one tag, setReader changes reader fields) and to check the
 * result, since tag() reads back what writes, locks and kills did to the tag. The UI is driven by
 * clicking views by their text and pumping 1500 ms after each action so reader operations and
 * dialogs settle. Alerts are read through ShadowDialog, and numbers are typed on the page's
 * hex/decimal keypad by keypad().
 */
package com.elrolor.turckrfid2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.ReadWriteActivity;
import com.elrolor.turckrfid2.components.DataTableView;
import com.elrolor.turckrfid2.components.HexDecimalKeyboardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordalio.api.UgiSegmentedControl;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.api.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 10-15: the Read/Write page reached from the home page, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadWriteJobsTest {
    /**
     * Gives the mail test a fresh outbox folder that is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * The file returned by plugInReader. The app's reader reflects what is written here, as the
     * trigger test shows by changing it while the page is open.
     */
    private File readerFile;
    /**
     * Set only by open(), so every helper that looks up views needs open() to have run.
     */
    private ReadWriteActivity page;

    @Before
    public void setUp() throws Exception {
        AppHost.assumeJ2V8();
        readerFile = AppHost.plugInReader(new File("stubs/reader.json"));
    }

    @After
    public void tearDown() {
        // Stops the mail server that the email test starts.
        ServerStandIn.stop();
    }

    /** Leaves only the sample tag at index in the field, sets reader fields, and opens Read/Write from home. */
    private void open(int tag, String readerFields) throws Exception {
        // For example, open(1, "") keeps only the second sample tag, so every read and write can
        // reach just that tag.
        JsonObject f = reader();
        JsonArray one = new JsonArray();
        one.add(f.getAsJsonArray("tags").get(tag));
        f.add("tags", one);
        Files.write(readerFile.toPath(), f.toString().getBytes("UTF-8"));
        // This runs after the tag list is saved, so it edits the trimmed file. An empty string
        // changes nothing.
        setReader(readerFields);
        host.launch(null, 1000);
        // The home page button's click returns the page it opened.
        page = (ReadWriteActivity) host.click(string(R.string.HomePageReadWriteButton));
    }

    private JsonObject reader() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(readerFile.toPath()), "UTF-8")).getAsJsonObject();
    }

    private void setReader(String fields) throws Exception {
        JsonObject f = reader();
        // Fields are JSON members without braces, such as "\"model\": \"PD67\""; wrapping them
        // makes "" parse as an empty object.
        JsonObject changes = JsonParser.parseString("{" + fields + "}").getAsJsonObject();
        for (String k : changes.keySet())
            f.getAsJsonObject("reader").add(k, changes.get(k));
        Files.write(readerFile.toPath(), f.toString().getBytes("UTF-8"));
    }

    private JsonObject tag() throws Exception {
        JsonArray tags = reader().getAsJsonArray("tags");
        // Returns null once the tag has left the field, as after a kill; index 0 is the only tag
        // open() left.
        return tags.size() == 0 ? null : tags.get(0).getAsJsonObject();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void click(int id) {
        click(string(id));
    }

    private void click(String text) {
        host.click(text);
        host.pump(1500);
    }

    private String grid() {
        byte[] data = ((DataTableView) page.findViewById(R.id.read_write_data_area_grid)).getEditedData();
        // Null while the grid holds no data, for example before a read or after switching banks.
        return data == null ? null : Util.byteArrayToHexString(data);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ugi_dialog_message)).getText().toString();
    }

    /** Enters text in the showing text prompt and presses its OK button. */
    private void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ugi_dialog_edit_text)).setText(text);
        d.findViewById(R.id.ugi_dialog_right_button).performClick();
        host.pump(1500);
    }

    /** Types on the number keypad showing last (in a dialog or the page's slide-in); '<' is backspace, '.' Enter. */
    private void keypad(String keys) {
        // Shown dialogs are searched newest first for one that holds a keypad; if none does, the
        // keypad in the page's own slide-in is used.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        View root = page.getWindow().getDecorView();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView()) != null) {
                root = dialogs.get(i).getWindow().getDecorView();
                break;
            }
        HexDecimalKeyboardView keyboard = find(root);
        for (char c : keys.toCharArray()) {
            // Character.digit turns '0'-'9' and 'A'-'F' into 0-15, so 'B' looks for the key tagged
            // "11". '<' and '.' give -1 but use their own key ids instead.
            String tag = "" + Character.digit(c, 16);
            View key = c == '<' ? keyboard.findViewById(R.id.hex_decimal_keyboard_backspace) : c == '.' ?
                    keyboard.findViewById(R.id.hex_decimal_keyboard_enter) :
                    (View) UgiUiUtil.traverseSubviews(keyboard, v -> tag.equals(v.getTag()) && v.isShown() ? v : null);
            key.performClick();
        }
        // One pump after the whole sequence lets any alert raised by Enter appear.
        host.pump(1500);
    }

    private static HexDecimalKeyboardView find(View root) {
        return (HexDecimalKeyboardView) UgiUiUtil.traverseSubviews(root, v -> v instanceof HexDecimalKeyboardView ? v : null);
    }

    private void more(int item) {
        // Opens the More menu, then picks the item from it.
        click(R.string.ReadWritePageMoreButton);
        click(item);
    }

    @Test
    public void readShowsEachBankAsGridTextOrPcInfo() throws Exception {
        open(1, "");
        click(R.string.ReadWritePageFooterRead);
        // The whole 32-byte User bank appears as 64 hex digits.
        assertEquals("48656C6C6F2C20776F726C642100000000000000000000000000000000000000", grid());
        assertTrue(text(R.id.read_write_epc_label).endsWith("300833B2DDD9014000000001"));
        click(R.string.ReadWritePageDisplayTypeText);
        assertEquals("Hello, world!", text(R.id.read_write_data_area_text_text));

        click(R.string.ReadWritePageDomainTID);
        click(R.string.ReadWritePageFooterRead);
        assertEquals("E2003412012E8C00174F2A10", grid());

        click(R.string.ReadWritePageDomainPC);
        click(R.string.ReadWritePageFooterRead);
        // The PC bank shows decoded info, such as its length field, rather than the grid.
        assertEquals("6", text(R.id.read_write_data_area_pc_info_length));

        click(R.string.ReadWritePageDomainKillPWShort);
        click(R.string.ReadWritePageFooterRead);
        // The kill password of this tag is 0000ABCD; the kill test types ABCD to match it.
        assertEquals("0000ABCD", grid());
    }

    @Test
    public void startByteAndLengthChooseTheBytesRead() throws Exception {
        open(1, "");
        // The start-byte button is labelled with the current start, 0x0000. An odd start of 5 is
        // refused, then backspace and 4 enter an even start.
        click("0x0000");
        keypad("5.");
        assertEquals(string(R.string.ReadWritePageIllegalStartByteAlertBody), message());
        click(R.string.UgiAlertOk);
        keypad("<4.");
        // Choosing "some" bytes shows the default count of 64 on the button.
        click(R.string.ReadWritePageNumberOfBytesTypeSome);
        assertEquals("64", text(R.id.read_write_number_of_bytes_button));

        // 64 bytes from byte 4 run past the 32 bytes of User memory
        click(R.string.ReadWritePageFooterRead);
        assertTrue(message(), message().startsWith("Failed: "));
        assertNull(grid());
        click(R.string.UgiAlertOk);

        // The button now carries the count, so it is clicked by its label "64".
        click("64");
        keypad("<3.");
        assertEquals(string(R.string.ReadWritePageIllegalNumberOfBytesAlertBodyMultipleOf2), message());
        click(R.string.UgiAlertOk);
        keypad("<2.");
        click(R.string.ReadWritePageFooterRead);
        // Two bytes read from byte 4 give 4 hex digits.
        assertEquals("6F2C", grid());
    }

    @Test
    public void editedTextAndGridBytesAreWrittenAndTheEpcFollows() throws Exception {
        open(1, "");
        click(R.string.ReadWritePageFooterRead);
        click(R.string.ReadWritePageDisplayTypeText);
        EditText field = page.findViewById(R.id.read_write_data_area_text_text);
        // Setting text longer than the 32-byte bank raises the too-long alert straight away,
        // without a write.
        field.setText("This text is longer than thirty-two bytes");
        assertEquals(string(R.string.ReadWritePageTextDisplayTextTooLongAlertTitle), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ugi_dialog_title)).getText());
        click(R.string.UgiAlertOk);
        field.setText("Hi");
        click(R.string.ReadWritePageFooterWrite);
        assertEquals("Write\nSuccessful", ShadowToast.getTextOfLatestToast());
        // The written text now leads the user field in the reader file.
        assertTrue(tag().get("user").getAsString().startsWith("4869000000"));

        // EPC bank: the first EPC byte is typed on the grid's keypad
        click(R.string.ReadWritePageDomainEPC);
        click(R.string.ReadWritePageFooterRead);
        // The first EPC cell, labelled "30", opens the keypad in the page's slide-in panel; the
        // panel is closed before writing.
        click("30");
        keypad("AB");
        page.findViewById(R.id.slide_in_panel_close_button).performClick();
        click(R.string.ReadWritePageFooterWrite);
        // Both the tag in the file and the page's EPC label show the new first byte.
        assertEquals("AB0833B2DDD9014000000001", tag().get("epc").getAsString());
        assertTrue(text(R.id.read_write_epc_label).endsWith("AB0833B2DDD9014000000001"));

        // In decimal, backspace with nothing typed goes back a byte, and Enter keeps that byte's value
        ((UgiSegmentedControl) page.findViewById(R.id.read_write_display_sgemented_control)).setSelectedIndex(1, true);
        host.pump(500);
        click("8");
        keypad("<.");
        assertEquals("AB0833B2DDD9014000000001", grid());
    }

    @Test
    public void aWriteRefusedForItsPasswordAsksForTheAccessPassword() throws Exception {
        // The third sample tag needs an access password before it accepts a write.
        open(2, "");
        click(R.string.ReadWritePageFooterRead);
        click(R.string.ReadWritePageDisplayTypeText);
        ((EditText) page.findViewById(R.id.read_write_data_area_text_text)).setText("OPEN");
        click(R.string.ReadWritePageFooterWrite);
        assertEquals(string(R.string.ReadWritePagePasswordRequired), message());

        click(R.string.ReadWritePagePasswordErrorSetPassword);
        // A wrong password raises a further alert instead of writing, and the same button offers
        // another try.
        keypad("1.");
        assertEquals(string(R.string.ReadWritePageWrongPassword), message());
        click(R.string.ReadWritePagePasswordErrorSetPassword);
        keypad("12345678.");
        assertTrue(tag().get("user").getAsString().startsWith("4F50454E00"));
        // The accepted password is also kept in settings for later operations.
        assertEquals(0x12345678, ElrolorRfidApp.settings().readWritePassword);
    }

    @Test
    public void lockAfterTheReaderPasswordGateAndAPermanentLockStays() throws Exception {
        // The reader itself has the password "secret", which is asked for through a text prompt
        // after the lock choice is confirmed.
        open(0, "\"password\": \"secret\"");
        more(R.string.ReadWritePageMoreMenuLockUnlock);
        click(R.string.ReadWritePageLockUnlockMenuPermanentlyWritable);
        click(R.string.UgiAlertOk);
        answer("nope");
        assertEquals(string(R.string.SettingsPageAuthenticateIncorrect), message());
        click(R.string.UgiAlertOk);
        answer("secret");
        assertEquals("Lock/Unlock\nSuccessful", ShadowToast.getTextOfLatestToast());
        // A permanently writable lock stores 1 for the user bank in the reader file.
        assertEquals(1, tag().getAsJsonObject("locks").get("user").getAsInt());

        more(R.string.ReadWritePageMoreMenuLockUnlock);
        click(R.string.ReadWritePageLockUnlockMenuWriteRestricted);
        click(R.string.UgiAlertOk);
        // Once the lock is permanent, a later lock attempt fails and the stored value stays 1.
        assertTrue(message(), message().startsWith("Failed: "));
        assertEquals(1, tag().getAsJsonObject("locks").get("user").getAsInt());
    }

    @Test
    public void killNeedsANonZeroRightPasswordAndTheTagLeaves() throws Exception {
        open(1, "");
        more(R.string.ReadWritePageMoreMenuKillTag);
        click(R.string.UgiAlertOk);
        // Enter with nothing typed means a zero kill password, which is refused before reaching
        // the tag.
        keypad(".");
        assertEquals(string(R.string.ReadWritePageKillPasswordZeroAlertBody), message());
        click(R.string.UgiAlertOk);
        keypad("1.");
        assertEquals(string(R.string.ReadWritePageWrongKillPassword), message());
        assertTrue(tag() != null);

        // Retry reopens the keypad; the tag leaves the file only after the right password.
        click(R.string.Retry);
        keypad("ABCD.");
        assertNull(tag());
    }

    @Test
    public void readDataIsEmailedAfterAskingForAnAddress() throws Exception {
        File outbox = tmp.newFolder("outbox");
        // Points the app's server at a local server that serves stubs/server and drops each sent
        // mail into outbox.
        UgiServer.getSingleton().setServerUrlBase(ServerStandIn.start(new File("stubs/server"), outbox));
        open(1, "");
        click(R.string.ReadWritePageFooterRead);
        more(R.string.ReadWritePageMoreMenuSendEmail);
        answer("not an address");
        assertEquals(string(R.string.EmailInvalidAddress), message());
        click(R.string.Retry);
        // The first, invalid address is refused before anything is sent.
        answer("me@example.com");

        String mail = host.waitForMail(outbox);
        assertTrue(mail, mail.startsWith("address: me@example.com\nsubject: Tag data\n"));
        // The hex dump is lower case with spaces; new String(new char[19]) gives 19 NUL
        // characters, each replaced by " 00", padding the 13 data bytes to the full 32.
        assertTrue(mail, mail.contains("User\n") && mail.endsWith("Data (hex): 48 65 6c 6c 6f 2c 20 77 6f 72 6c 64 21"
                + new String(new char[19]).replace("\0", " 00") + "\n"));
    }

    @Test
    public void savedConfigurationsLoadBackByName() throws Exception {
        open(1, "");
        more(R.string.ReadWritePageMoreMenuLoadData);
        assertEquals(string(R.string.ReadWritePageLoadDataNone), message());
        click(R.string.UgiAlertOk);

        click(R.string.ReadWritePageFooterRead);
        more(R.string.ReadWritePageMoreMenuSaveData);
        // Leading and trailing spaces are trimmed, so " first " is saved as "first" and a second
        // save of "first" asks to overwrite.
        answer(" first ");
        assertEquals("Save data\nSaved first", ShadowToast.getTextOfLatestToast());
        more(R.string.ReadWritePageMoreMenuSaveData);
        answer("first");
        assertEquals("Overwrite first?", message());
        click(R.string.UgiAlertOk);

        click(R.string.ReadWritePageDomainTID);
        // Switching banks clears the grid, so its later content can only have come from the load.
        assertNull(grid());
        more(R.string.ReadWritePageMoreMenuLoadData);
        click(R.string.ReadWritePageLoadDataLoad);
        // The load restores the saved bank index (5 here) together with its data.
        assertEquals(5, ElrolorRfidApp.settings().readWriteDomainIndex);
        assertEquals("48656C6C6F2C20776F726C642100000000000000000000000000000000000000", grid());
    }

    @Test
    public void pd67TriggerReadsTheTag() throws Exception {
        // The PD67 model is chosen, and no read happens until the trigger field is set in the
        // reader file.
        open(1, "\"model\": \"PD67\"");
        assertNull(grid());
        setReader("\"trigger\": true");
        // A longer pump gives the trigger time to be noticed and the read to finish without
        // tapping Read.
        host.pump(2500);
        assertEquals("48656C6C6F2C20776F726C642100000000000000000000000000000000000000", grid());
    }

    @Test
    public void aLockedPasswordIsReadWithTheAccessPassword() throws Exception {
        open(2, "");
        click(R.string.ReadWritePageDomainKillPWShort);
        click(R.string.ReadWritePageFooterRead);
        // The locked kill password bank is refused without the access password and shows nothing.
        assertEquals(string(R.string.ReadWritePagePasswordRequired), message());
        assertNull(grid());
        click(R.string.ReadWritePagePasswordErrorSetPassword);
        keypad("12345678.");
        assertEquals("87654321", grid());
    }

    @Test
    public void readOnlyBanksOfferNoWriteLockOrEmail() throws Exception {
        open(1, "");
        click(R.string.ReadWritePageDomainTID);
        click(R.string.ReadWritePageFooterRead);
        // After a TID read no view on the page shows the Write label.
        assertTrue(!AppHost.texts(page.getWindow().getDecorView()).contains(string(R.string.ReadWritePageFooterWrite)));
        // Tapping a TID cell explains that it cannot be edited instead of opening a keypad.
        click("e2");
        assertEquals(string(R.string.DataTableCantEditBody), message());
        click(R.string.UgiAlertOk);

        click(R.string.ReadWritePageMoreButton);
        List<String> menu = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(menu.toString(), menu.contains(string(R.string.ReadWritePageMoreMenuKillTag))
                && !menu.contains(string(R.string.ReadWritePageMoreMenuLockUnlock)) && !menu.contains(string(R.string.ReadWritePageMoreMenuSendEmail)));
    }

    @Test
    public void hfReadsUserMemoryOfAnHfTagWithoutLockOrKill() throws Exception {
        // hf is set before open() so the page starts in HF mode; sample tag 4 is the HF tag and
        // the bank selector is hidden.
        ElrolorRfidApp.settings().hf = true;
        open(4, "");
        assertTrue(page.findViewById(R.id.read_write_domain_layout).getVisibility() == View.GONE);
        click(R.string.ReadWritePageFooterRead);
        assertTrue(text(R.id.read_write_epc_label).endsWith("E0040150A1B2C3D4"));
        assertTrue(grid().startsWith("48462074616700"));

        click(R.string.ReadWritePageMoreButton);
        List<String> menu = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // For HF, Save stays in the menu while Kill and Lock/Unlock do not appear.
        assertTrue(menu.toString(), menu.contains(string(R.string.ReadWritePageMoreMenuSaveData))
                && !menu.contains(string(R.string.ReadWritePageMoreMenuKillTag)) && !menu.contains(string(R.string.ReadWritePageMoreMenuLockUnlock)));
    }
}
