/*
 * Reads, edits, writes, locks and kills RFID tag memory through the Ugi reader API. The user picks
 * a domain, a start byte and a byte count, all kept in the app settings; the domain selects a
 * DomainInfo that decides which controls show, which display formats exist and whether data may be
 * written. Every tag operation goes through startInventoryForOperation, which stores a
 * PendingOperationAction, starts or reuses a single-find inventory and runs the action once an EPC
 * is known: either the one passed in through the JavaScript object or the first tag found. Each
 * operation retries TAG_NOT_FOUND and GENERAL_ERROR results a fixed number of times, then stops
 * the inventory and reports or stores the result. A successful read is kept as readTagData with an
 * editable copy in editedData, which the grid, text field, email and saved-configuration features
 * work on.
 */
package com.elrolor.turckrfid2.activities;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.Settings;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.components.DataTableView;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiSegmentedControl;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/** Read/Write page */
public class ReadWriteActivity extends ElrolorRfidActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryTagFoundListener {

    // read/write domains
    public final static int DOMAIN_KILL_PASSWORD = 0;
    /**
     * Each DOMAIN_* value equals the position of its entry in domainInfos, which
     * settings().readWriteDomainIndex and the domain segmented control also index.
     */
    public final static int DOMAIN_ACCESS_PASSWORD = 1;
    public final static int DOMAIN_PC = 2;
    public final static int DOMAIN_EPC = 3;
    public final static int DOMAIN_TID = 4;
    public final static int DOMAIN_USER = 5;

    // display formats
    public final static int DISPLAY_FORMAT_HEX = 1;
    /**
     * Each format is a single bit so several can be ORed into DomainInfo.allowedDisplayFormats,
     * while a stored current format is always exactly one of these values and is compared with ==.
     */
    public final static int DISPLAY_FORMAT_DECIMAL = 2;
    public final static int DISPLAY_FORMAT_TEXT = 4;
    public final static int DISPLAY_FORMAT_INFO = 8;
    /**
     * Sizes displayFormatsArray, which holds at most one slot per format bit; a new format bit
     * needs this count raised.
     */
    public final static int NUM_DISPLAY_FORMATS = 4;

    /**
     * Immutable description of one readable/writable memory region: where it lives, how its start
     * and length may be changed, its lock bit positions and which display formats it offers.
     */
    private static class DomainInfo {
        /**
         * Narrow title is used for the domain control when the window is at most 400 wide; the
         * wide title is used otherwise and in lock, kill and email texts.
         */
        final int name_narrowScreen_resourceId;
        final int name_wideScreen_resourceId;
        /**
         * Passed to readTag and writeTag; a successful write to the Epc bank also rewrites
         * mostRecentEpc.
         */
        final UgiRfidConfiguration.MemoryBank memoryBank;
        final boolean writable; // whether the data area can be edited and written to the domain
        /**
         * Copied into settings().readWriteStartByte whenever this domain is selected.
         */
        final int initialStartByte;
        final boolean isFixedStartByte; // i.e., a UI control shouldn't control the start byte!
        /**
         * Copied into settings().readWriteNumBytes on domain selection; 0 means "All", which
         * readTagAfterEpcKnown turns into a min/max range.
         */
        final int initialNumBytes;
        final boolean isFixedBytes; // i.e., a UI control shouldn't control the number of bytes!
        /**
         * Byte count set when the user switches the number-of-bytes control from "All" to a fixed
         * count.
         */
        final int defaultNumBytesWhenEditing;
        /**
         * Worked example for the kill password entry: mask 3 << 18 = 0xC0000, and choosing option
         * 2 adds 2 << 8 = 0x200, giving maskAndAction 0xC0200.
         */
        final int lockUnlockMaskBitOffset; // shift left by this many bits
        final int lockUnlockActionBitOffset; // shift left by this many bits
        /**
         * Also decides whether readTag sends the password and which retry limit a read uses.
         */
        final boolean lockStatusAffectsRead; // whether the lock/unlock/etc. status applies to reading also, or only writing
        final int allowedDisplayFormats; // bit-mask of DISPLAY_FORMAT_* constants

        DomainInfo(int name_narrowScreen_resourceId,
                   int name_wideScreen_resourceId,
                   UgiRfidConfiguration.MemoryBank memoryBank,
                   boolean writable,
                   int initialStartByte,
                   boolean isFixedStartByte,
                   int initialNumBytes,
                   boolean isFixedBytes,
                   int defaultNumBytesWhenEditing,
                   int lockUnlockMaskBitOffset,
                   int lockUnlockActionBitOffset,
                   boolean lockStatusAffectsRead,
                   int allowedDisplayFormats) {
            this.name_narrowScreen_resourceId = name_narrowScreen_resourceId;
            this.name_wideScreen_resourceId = name_wideScreen_resourceId;
            this.memoryBank = memoryBank;
            this.writable = writable;
            this.initialStartByte = initialStartByte;
            this.isFixedStartByte = isFixedStartByte;
            this.initialNumBytes = initialNumBytes;
            this.isFixedBytes = isFixedBytes;
            this.defaultNumBytesWhenEditing = defaultNumBytesWhenEditing;
            this.lockUnlockMaskBitOffset = lockUnlockMaskBitOffset;
            this.lockUnlockActionBitOffset = lockUnlockActionBitOffset;
            this.lockStatusAffectsRead = lockStatusAffectsRead;
            this.allowedDisplayFormats = allowedDisplayFormats;
        }
    }

    /**
     * Used in place of domainInfos whenever settings().hf is true; its lock offsets are 0 because
     * showMoreMenu offers no password, lock or kill items in HF mode.
     */
    private final static DomainInfo hfDomainInfo = new DomainInfo(R.string.ReadWritePageDomainUSER,
                                                                  R.string.ReadWritePageDomainUSER,
                                                                  UgiRfidConfiguration.MemoryBank.User,
                                                                  true,
                                                                  0,
                                                                  false,
                                                                  0,
                                                                  false,
                                                                  64,
                                                                  0,
                                                                  0,
                                                                  false,
                                                                  DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL | DISPLAY_FORMAT_TEXT);

    /**
     * Order must match the DOMAIN_* constants and the domain control's segments. Kill and access
     * passwords are 4 fixed bytes at Reserved bank offsets 0 and 4; PC is 2 read-only bytes at EPC
     * bank offset 2; EPC starts at offset 4 with "All" as the initial length; TID is read-only.
     */
    private final static DomainInfo domainInfos[] = {
            new DomainInfo(R.string.ReadWritePageDomainKillPWShort,
                           R.string.ReadWritePageDomainKillPWLong,
                           UgiRfidConfiguration.MemoryBank.Reserved,
                           true,
                           0,
                           true, // start byte always 0
                           4,
                           true, // always 4 bytes
                           0,
                           18,
                           8,
                           true,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL),
            new DomainInfo(R.string.ReadWritePageDomainAccessPWShort,
                           R.string.ReadWritePageDomainAccessPWLong,
                           UgiRfidConfiguration.MemoryBank.Reserved,
                           true,
                           4,
                           true, // start byte always 4
                           4,
                           true, // always 4 bytes
                           0,
                           16,
                           6,
                           true,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL),
            new DomainInfo(R.string.ReadWritePageDomainPC,
                           R.string.ReadWritePageDomainPC,
                           UgiRfidConfiguration.MemoryBank.Epc,
                           false,
                           2,
                           true, // start byte always 2 for PC
                           2,
                           true, // always 2 bytes
                           0,
                           0,
                           0,
                           false,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL | DISPLAY_FORMAT_INFO),
            new DomainInfo(R.string.ReadWritePageDomainEPC,
                           R.string.ReadWritePageDomainEPC,
                           UgiRfidConfiguration.MemoryBank.Epc,
                           true,
                           4,
                           false,
                           0,
                           false,
                           12,
                           14,
                           4,
                           false,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL | DISPLAY_FORMAT_TEXT),
            new DomainInfo(R.string.ReadWritePageDomainTID,
                           R.string.ReadWritePageDomainTID,
                           UgiRfidConfiguration.MemoryBank.Tid,
                           false,
                           0,
                           false,
                           0,
                           false,
                           24,
                           12,
                           2,
                           false,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL),
            new DomainInfo(R.string.ReadWritePageDomainUSER,
                           R.string.ReadWritePageDomainUSER,
                           UgiRfidConfiguration.MemoryBank.User,
                           true,
                           0,
                           false,
                           0,
                           false,
                           64,
                           10,
                           0,
                           false,
                           DISPLAY_FORMAT_HEX | DISPLAY_FORMAT_DECIMAL | DISPLAY_FORMAT_TEXT)
    };

    // Tag operation to run once the EPC of the tag is known
    private interface PendingOperationAction {
        /**
         * startPendingOperation always calls exec(0); each retry calls the matching *AfterEpcKnown
         * method again with numRetries + 1.
         */
        void exec(int numRetries); // numRetries is the 0-based retry count
    }

    /**
     * A retry happens only while numRetries is below the limit, so a limit of 6 allows attempts 0
     * through 6, seven in all.
     */
    private static final int NUM_RETRIES_READ = 6;
    /**
     * Chosen for reads when the domain's lockStatusAffectsRead is true (the two password domains),
     * giving at most four attempts.
     */
    private static final int NUM_RETRIES_READ_WHEN_COULD_BE_LOCKED = 3;
    private static final int NUM_RETRIES_WRITE = 6;
    private static final int NUM_RETRIES_KILL = 6;
    private static final int NUM_RETRIES_LOCK_UNLOCK = 6;

    /**
     * Last data read or written for the current domain, start byte and length; null means nothing
     * is known, and every change of domain, start byte or count clears it.
     */
    private byte[] readTagData;
    /**
     * Always a separate array from readTagData, so edits never alter the baseline that the grid
     * compares against and writeTag sends as oldData.
     */
    private byte[] editedData;
    private UgiEpc epcPassedIn; // null unless an EPC was passed in
    private UgiEpc mostRecentEpc; // most recent tag found, or epcPassedIn
    private boolean needToReadEpcPassedIn; // true until the EPC passed in has been read
    /**
     * Maps a display segment index to a DISPLAY_FORMAT_* value; filled by
     * updateDisplayFormatsForDomain and read by onDisplayTypeChanged.
     */
    private final int displayFormatsArray[] = new int[NUM_DISPLAY_FORMATS];
    /**
     * Set by startInventoryForOperationLow and cleared right after exec in startPendingOperation.
     */
    PendingOperationAction pendingOperationAction;
    String pendingOperationWaitingMessage;
    int maskAndAction; // used to pass data to lockUnlockTagAfterEpcKnown(), since it has to be done after single-find
    /**
     * Kept so onPause removes exactly the listener that onResume added.
     */
    private Ugi.PD67TriggerButtonChangedListener pd67TriggerButtonChangedListener;

    /**
     * Without an EPC passed in, whichever tag the inventory finds first becomes the target of the
     * operation.
     */
    private boolean isFirstTagFoundMode() { return epcPassedIn == null; }

    /**
     * HF mode ignores the domain index and always uses the single user-memory description.
     */
    private DomainInfo getCurrentDomainInfo() { return ElrolorRfidApp.settings().hf ? hfDomainInfo : domainInfos[ElrolorRfidApp.settings().readWriteDomainIndex]; }
    /**
     * HF mode keeps one display format of its own; UHF keeps one per domain, indexed by the
     * current domain.
     */
    private int getCurrentDisplayFormat() { return ElrolorRfidApp.settings().hf ? ElrolorRfidApp.settings().readWriteHfDisplayFormat : ElrolorRfidApp.settings().readWriteDisplayFormatPerDomain[ElrolorRfidApp.settings().readWriteDomainIndex]; }

    /**
     * The copy keeps editedData independent of readTagData; passing null clears both, which hides
     * the Write button in updateUI.
     */
    private void setReadTagData(byte[] data) {
        readTagData = data;
        editedData = data != null ? Arrays.copyOf(data, data.length) : null;
    }

    /**
     * Also serves as the comparison value in onDataAreaTextChanged, so text set by the code is
     * told apart from user typing.
     */
    private String getEditedDataAsText() {
        // No data renders as an empty text field.
        if(editedData == null)
            return "";

        return ElrolorRfidUtil.bytesToTextInCharacterSet(editedData,
                                                       ElrolorRfidApp.settings().readWriteCharacterSet,
                                                       ElrolorRfidApp.settings().readWriteLeadingZeros,
                                                       Util.byteArrayToHexString(editedData)); // fall back to hex if there's an error decoding
    }

    //
    // Example:
    //  v8 Object:
    //  {
    //      "epc": "0218dec9000007f0"
    //  }
    //

    @Override
    protected void onCreateWithJsObject() {
        // Keyboard stays hidden when the page opens and the window resizes rather than pans when
        // it does open.
        setContentView(R.layout.activity_read_write);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onCreateWithJsObject();

        setTouchDismissesKeyboard(true);

        // A present "epc" turns off first-tag mode, fixes the target tag and makes onResume read
        // it once.
        String epcString = ElrolorRfidApp.javascript().getString(v8Object, "epc");
        if(epcString != null) {
            epcPassedIn = new UgiEpc(epcString);
            mostRecentEpc = epcPassedIn;
            needToReadEpcPassedIn = true;
        }

        // The lambdas and anonymous classes below call back into this instance through this local.
        final ReadWriteActivity activity = this;

        UgiSegmentedControl domainControl = (UgiSegmentedControl)findViewById(R.id.read_write_domain_sgemented_control);
        domainControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onDomainChanged(selectedIndex); } );

        final UgiSegmentedControl startByteControl = (UgiSegmentedControl)findViewById(R.id.read_write_start_byte_sgemented_control);
        startByteControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onStartByteTypeChanged(selectedIndex); } );
        // Index 1 is decimal and 0 is hex, matching onStartByteTypeChanged.
        startByteControl.setSelectedIndex(ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal ? 1:0, false);

        final UgiSegmentedControl numberOfBytesControl = (UgiSegmentedControl)findViewById(R.id.read_write_number_of_bytes_sgemented_control);
        // Index 0 is "All" (stored as 0 bytes) and index 1 a fixed count.
        numberOfBytesControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onNumberOfBytesTypeChanged(selectedIndex); } );

        final UgiSegmentedControl displayControl = (UgiSegmentedControl)findViewById(R.id.read_write_display_sgemented_control);
        displayControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onDisplayTypeChanged(selectedIndex); } );

        final UgiSegmentedControl characterSetControl = (UgiSegmentedControl)findViewById(R.id.read_write_data_area_text_character_set_sgemented_control);
        characterSetControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onDataAreaTextCharacterSetChanged(selectedIndex); } );
        characterSetControl.setSelectedIndex(ElrolorRfidApp.settings().readWriteCharacterSet.equals("iso-8859-1") ? 0:1, false); // iso-8859-1 = index 0

        final UgiSegmentedControl paddingControl = (UgiSegmentedControl)findViewById(R.id.read_write_data_area_text_padding_sgemented_control);
        paddingControl.setSelectedIndexChangedListener((int selectedIndex) -> { activity.onDataAreaTextPaddingChanged(selectedIndex); } );
        paddingControl.setSelectedIndex(ElrolorRfidApp.settings().readWriteLeadingZeros ? 1:0, false); // leading zeros = index 1

        EditText textEditText = (EditText)findViewById(R.id.read_write_data_area_text_text);
        // Fires after every change, including setText calls made by updateTagDataDisplayed;
        // onDataAreaTextChanged filters those out.
        textEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { activity.onDataAreaTextChanged(); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        DataTableView dataTableView = (DataTableView)findViewById(R.id.read_write_data_area_grid);
        // Hiding the footer and the top controls while the keyboard is up leaves the grid room for
        // editing.
        dataTableView.addViewToHideWhenKeyboardShown(getFooterView());
        dataTableView.addViewToHideWhenKeyboardShown(findViewById(R.id.read_write_top_controls));
        // Shown when the user touches the grid for a domain whose data cannot be written.
        dataTableView.setOnTouchNotWritable(() -> {
            UgiUiUtil.showOk(activity, activity.getString(R.string.DataTableCantEditTitle), activity.getString(R.string.DataTableCantEditBody));
        });

        // Brings every control and the data area in line with the stored settings before the page
        // is shown.
        updateForDomainChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before reading so later resumes do not read the passed-in tag again.
        if(needToReadEpcPassedIn) {
            needToReadEpcPassedIn = false;
            readTag();
        }

        // Read the tag when the PD67 trigger button is pressed
        final ReadWriteActivity activity = this;
        // Added on each resume and removed in onPause, so only one trigger listener exists while
        // the page is in front; a press starts the same read as the footer's Read button.
        pd67TriggerButtonChangedListener = Ugi.getSingleton().addOnPD67TriggerButtonChangedListener(isPressed -> {
            if(isPressed)
                activity.readTag();
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The field is nulled afterwards so a stale handle is not kept.
        Ugi.getSingleton().removeOnPD67TriggerButtonChangedListener(pd67TriggerButtonChangedListener);
        pd67TriggerButtonChangedListener = null;
    }

    //
    // updateLayout()
    //

    protected void updateLayout(float windowWidth, float windowHeight, boolean keyboardDisplayed, boolean compact) {
        super.updateLayout(windowWidth, windowHeight, keyboardDisplayed, compact);

        // Top controls and footer give way to the keyboard, matching the views registered with the
        // grid in onCreateWithJsObject.
        findViewById(R.id.read_write_top_controls).setVisibility(keyboardDisplayed ? View.GONE:View.VISIBLE);
        getFooterView().setForcedHidden(keyboardDisplayed);
        // The domain row is hidden in HF mode because hfDomainInfo is used regardless of the
        // selection.
        findViewById(R.id.read_write_domain_layout).setVisibility(ElrolorRfidApp.settings().hf ? View.GONE:View.VISIBLE);

        UgiSegmentedControl domainControl = (UgiSegmentedControl)findViewById(R.id.read_write_domain_sgemented_control);
        // Segment titles are rebuilt on each layout pass because the short or long names depend on
        // the current width.
        String[] domainNames = new String[domainInfos.length];
        for(int i = 0; i < domainNames.length; i++) {
            domainNames[i] = getString(windowWidth <= 400 ? domainInfos[i].name_narrowScreen_resourceId : domainInfos[i].name_wideScreen_resourceId);
        }
        domainControl.setSegments(domainNames, false);
        // Reselects the stored domain after setSegments replaces the segments.
        domainControl.setSelectedIndex(ElrolorRfidApp.settings().readWriteDomainIndex, false);

        findViewById(R.id.read_write_domain_label).setVisibility(windowWidth > 500 ? View.VISIBLE:View.GONE);

        // This wraps, so for wider screens use the long version of the label
        ((TextView)findViewById(R.id.read_write_data_area_text_character_set)).setText(windowWidth > 400 ? R.string.ReadWritePageTextDisplayNumberOfBytesCharacterSetLabelLong : R.string.ReadWritePageTextDisplayNumberOfBytesCharacterSetLabelShort);

        // Make sure vertical margins on "rows" (controls within each "row") make sense for device height

        int dpMargin = windowHeight >= 800 ? 10 : 5;
        final int pxMarginVertical = (int)UgiUiUtil.dpToPx(dpMargin);
        // Only views whose tag is the string "row" and whose layout params carry margins are
        // changed; their left, right and bottom margins are kept and only the top margin is
        // replaced.
        UgiUiUtil.traverseSubviews(getContentView(), (View view) -> {
            Object tag = view.getTag();
            if((tag != null) && (tag instanceof String) && (((String)tag).equals("row"))) {
                if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, pxMarginVertical, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
                }
            }
            return null;
        });
    }

    //
    // updateUI()
    //

    protected void updateUI() {
        super.updateUI();

        final ReadWriteActivity activity = this;

        // Footer layout: More on the left, Read in the center, Write on the right only when there
        // is something writable to send.
        getFooterView().setLeft(getString(R.string.ReadWritePageMoreButton), ()->{
            activity.showMoreMenu();
        });

        getFooterView().setCenter(getString(R.string.ReadWritePageFooterRead), ()->{
            activity.readTag();
        });

        // Write requires both a writable domain and data to send.
        boolean haveData = getCurrentDomainInfo().writable && (editedData != null);

        if(haveData) {
            getFooterView().setRight(getString(R.string.ReadWritePageFooterWrite), ()->{
                activity.writeTag();
            });
        }
        else
            getFooterView().setRight(null, null);
    }

    //
    // domain
    //

    private void onDomainChanged(int selectedIndex) {
        // Data read for the previous domain no longer applies, so it is dropped before the index
        // changes.
        setReadTagData(null);
        ElrolorRfidApp.settings().readWriteDomainIndex = selectedIndex;
        // Start byte and count reset to the new domain's initial values, e.g. 4 and 0 ("All") for
        // EPC.
        ElrolorRfidApp.settings().readWriteStartByte = getCurrentDomainInfo().initialStartByte;
        ElrolorRfidApp.settings().readWriteNumBytes = getCurrentDomainInfo().initialNumBytes;
        ElrolorRfidApp.settings().save();
        updateForDomainChanged();
    }

    /**
     * Fixed-start or fixed-length domains hide the matching controls, e.g. both rows for the kill
     * password.
     */
    private void updateForDomainChanged() { // called at start, and when domain changes
        findViewById(R.id.read_write_start_byte_layout).setVisibility(getCurrentDomainInfo().isFixedStartByte ? View.GONE:View.VISIBLE);
        findViewById(R.id.read_write_number_of_bytes_layout).setVisibility(getCurrentDomainInfo().isFixedBytes ? View.GONE:View.VISIBLE);

        // "All" (number of bytes == 0) is only selected if isFixedBytes is false
        UgiSegmentedControl numberOfBytesControl = (UgiSegmentedControl)findViewById(R.id.read_write_number_of_bytes_sgemented_control);
        // Example: EPC with stored count 0 selects index 0 ("All"); the access password, being
        // fixed at 4 bytes, selects index 1.
        numberOfBytesControl.setSelectedIndex((getCurrentDomainInfo().isFixedBytes || ElrolorRfidApp.settings().readWriteNumBytes > 0) ? 1:0, false);

        // updateTagDataDisplayed runs last because it depends on the display format and counts set
        // up by the calls before it.
        updateStartByteDisplay();
        updateNumBytesButton();
        updateDisplayFormatsForDomain();
        updateTagDataDisplayed();
    }

    /**
     * Builds the segment list in the fixed order hex, decimal, text, info, keeping only allowed
     * bits; for PC (HEX|DECIMAL|INFO) the array becomes [1, 2, 8], so segment 2 means Info.
     */
    private void updateDisplayFormatsForDomain() {
        int domainDisplayFormats = getCurrentDomainInfo().allowedDisplayFormats;
        int numDisplayFormats = 0;
        if((domainDisplayFormats & DISPLAY_FORMAT_HEX) != 0)
            displayFormatsArray[numDisplayFormats++] = DISPLAY_FORMAT_HEX;
        if((domainDisplayFormats & DISPLAY_FORMAT_DECIMAL) != 0)
            displayFormatsArray[numDisplayFormats++] = DISPLAY_FORMAT_DECIMAL;
        if((domainDisplayFormats & DISPLAY_FORMAT_TEXT) != 0)
            displayFormatsArray[numDisplayFormats++] = DISPLAY_FORMAT_TEXT;
        if((domainDisplayFormats & DISPLAY_FORMAT_INFO) != 0)
            displayFormatsArray[numDisplayFormats++] = DISPLAY_FORMAT_INFO;

        String displayFormatTitles[] = new String[numDisplayFormats];
        // Stays -1 when the stored format is not among the domain's formats, and that -1 is passed
        // to the control as is.
        int selectedIndex = -1;
        for(int i = 0; i < numDisplayFormats; ++i) {
            if(getCurrentDisplayFormat() == displayFormatsArray[i])
                selectedIndex = i;
            if(displayFormatsArray[i] == DISPLAY_FORMAT_HEX)
                displayFormatTitles[i] = getString(R.string.ReadWritePageDisplayTypeHex);
            if(displayFormatsArray[i] == DISPLAY_FORMAT_DECIMAL)
                displayFormatTitles[i] = getString(R.string.ReadWritePageDisplayTypeDecimal);
            if(displayFormatsArray[i] == DISPLAY_FORMAT_TEXT)
                displayFormatTitles[i] = getString(R.string.ReadWritePageDisplayTypeText);
            if(displayFormatsArray[i] == DISPLAY_FORMAT_INFO)
                displayFormatTitles[i] = getString(R.string.ReadWritePageDisplayTypeInfo);
        }

        UgiSegmentedControl displayControl = (UgiSegmentedControl)findViewById(R.id.read_write_display_sgemented_control);
        displayControl.setSegments(displayFormatTitles, false);
        displayControl.setSelectedIndex(selectedIndex, false);
    }

    private void updateStartByteDisplay() {
        Button button = (Button)findViewById(R.id.read_write_start_byte_button);

        // Example: start byte 4 shows as "4" in decimal mode or "0x0004" in hex mode.
        if(ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal)
            button.setText("" + ElrolorRfidApp.settings().readWriteStartByte);
        else
            button.setText(String.format("0x%04x", ElrolorRfidApp.settings().readWriteStartByte));
    }

    private void updateNumBytesButton() {
        Button button = (Button)findViewById(R.id.read_write_number_of_bytes_button);
        // A count of 0 means "All"; INVISIBLE rather than GONE keeps the button's space in the
        // row.
        if(ElrolorRfidApp.settings().readWriteNumBytes == 0)
            button.setVisibility(View.INVISIBLE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setText("" + ElrolorRfidApp.settings().readWriteNumBytes);
        }
    }

    /**
     * Refreshes the EPC/UUID label, the footer and whichever data view the current format calls
     * for.
     */
    private void updateTagDataDisplayed() {
        // Top label
        TextView epcLabel = (TextView)findViewById(R.id.read_write_epc_label);

        if(mostRecentEpc != null) {
            // HF tags show a UUID label, UHF tags an EPC label, both followed by mostRecentEpc.
            epcLabel.setText(getString(ElrolorRfidApp.settings().hf ?
                        R.string.ReadWriteUuidLabel :
                        R.string.ReadWriteEpcLabel) + " " + mostRecentEpc.toString());
            epcLabel.setVisibility(View.VISIBLE);
        }
        else
            epcLabel.setVisibility(View.GONE);

        // Footer
        updateUI();

        // Data area
        LinearLayout textLayout = (LinearLayout)findViewById(R.id.read_write_data_area_text);
        LinearLayout pcInfoLayout = (LinearLayout)findViewById(R.id.read_write_data_area_pc_info);
        DataTableView dataTableView = (DataTableView)findViewById(R.id.read_write_data_area_grid);

        switch(getCurrentDisplayFormat()) {
            case DISPLAY_FORMAT_TEXT:
                textLayout.setVisibility(View.VISIBLE);
                pcInfoLayout.setVisibility(View.GONE);
                dataTableView.setVisibility(View.GONE);

                TextView textNumberOfBytesTextView = (TextView)findViewById(R.id.read_write_data_area_text_number_of_bytes);
                EditText textEditText = (EditText)findViewById(R.id.read_write_data_area_text_text);

                // The text field is editable only for writable domains; setText here triggers the
                // watcher, which ignores it because the text matches getEditedDataAsText().
                if(editedData != null) {
                    textNumberOfBytesTextView.setText("" + editedData.length);
                    textEditText.setText(getEditedDataAsText());
                    textEditText.setEnabled(getCurrentDomainInfo().writable);
                }
                else {
                    textNumberOfBytesTextView.setText("");
                    textEditText.setText("");
                    textEditText.setEnabled(false);
                }
                break;

            case DISPLAY_FORMAT_HEX:
            case DISPLAY_FORMAT_DECIMAL:
                textLayout.setVisibility(View.GONE);
                pcInfoLayout.setVisibility(View.GONE);
                dataTableView.setVisibility(View.VISIBLE);

                // The grid gets both arrays so it can show read and edited values, and the start
                // byte so row addresses begin there, shown in the start byte's number base.
                dataTableView.setDisplayDataInDecimal(getCurrentDisplayFormat() == DISPLAY_FORMAT_DECIMAL);
                dataTableView.setDisplayAddressInDecimal(ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal);
                dataTableView.setData(readTagData, editedData, ElrolorRfidApp.settings().readWriteStartByte, getCurrentDomainInfo().writable);
                break;

            // Only the PC domain allows Info, and its data is 2 bytes, read as the two halves of
            // the PC word.
            default: // DISPLAY_FORMAT_INFO
                textLayout.setVisibility(View.GONE);
                pcInfoLayout.setVisibility(View.VISIBLE);
                dataTableView.setVisibility(View.GONE);

                TextView pcInfoLengthTextView = (TextView)findViewById(R.id.read_write_data_area_pc_info_length);
                TextView pcInfoUserMemoryTextView = (TextView)findViewById(R.id.read_write_data_area_pc_info_user_memory);
                TextView pcInfoXpcTextView = (TextView)findViewById(R.id.read_write_data_area_pc_info_xpc);
                TextView pcInfoToggleTextView = (TextView)findViewById(R.id.read_write_data_area_pc_info_toggle);
                TextView pcInfoAttributesTextView = (TextView)findViewById(R.id.read_write_data_area_pc_info_attributes);

                if(editedData != null) {
                    byte b1 = editedData[0];
                    byte b2 = editedData[1];
                    // The top five bits of the first byte: 0x30 gives (0x30 & 0xff) >> 3 = 6.
                    pcInfoLengthTextView.setText("" + ((b1 & 0xff) >> 3));
                    // Bits 0x04, 0x02 and 0x01 of the first byte are shown as the user memory
                    // indicator, XPC indicator and numbering toggle; the second byte is shown in
                    // hex.
                    pcInfoUserMemoryTextView.setText((b1 & 0x04) != 0 ? getString(R.string.ReadWritePagePCDisplayMemoryStatusPresent) : getString(R.string.ReadWritePagePCDisplayMemoryStatusNotPresent));
                    pcInfoXpcTextView.setText((b1 & 0x02) != 0 ? getString(R.string.ReadWritePagePCDisplayMemoryStatusPresent) : getString(R.string.ReadWritePagePCDisplayMemoryStatusNotPresent));
                    pcInfoToggleTextView.setText((b1 & 0x01) != 0 ? getString(R.string.ReadWritePagePCDisplayToggleStatusNonEPCGlobalApplication) : getString(R.string.ReadWritePagePCDisplayToggleStatusEPCGlobalApplication));
                    pcInfoAttributesTextView.setText(String.format("0x%02x", b2));
                }
                else {
                    pcInfoLengthTextView.setText("");
                    pcInfoUserMemoryTextView.setText("");
                    pcInfoXpcTextView.setText("");
                    pcInfoToggleTextView.setText("");
                    pcInfoAttributesTextView.setText("");
                }
                break;
        }
    }

    //
    // start byte
    //

    public void onStartByteClicked(View view) {
        // Accepts 0 to 0xffff, entered in the base chosen by the start byte control; isValid
        // rejects odd values so reads and writes start on a 2-byte boundary.
        editNumber(getString(R.string.ReadWritePageStartByteKeyboardTitle),
                   null,
                   ElrolorRfidApp.settings().readWriteStartByte,
                   0xffff,
                   ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal,
                   new EditNumberHandler() {
                        public void numberEntered(long value) {
                            // The value fits in an int because the editor caps it at 0xffff.
                            ElrolorRfidApp.settings().readWriteStartByte = (int)value;
                            ElrolorRfidApp.settings().save();

                            // Data read from the old start byte no longer matches the new address,
                            // so it is dropped.
                            setReadTagData(null);
                            updateStartByteDisplay();
                            updateTagDataDisplayed();
                        }
                        public void cancelled() { }
                        public boolean isValid(long value) {
                            if((value & 1) != 0) {
                                UgiUiUtil.showOk(ReadWriteActivity.this, getString(R.string.ReadWritePageIllegalStartByteAlertTitle), getString(R.string.ReadWritePageIllegalStartByteAlertBody));
                                return false;
                            }
                            return true;
                        }
                   });
    }

    private void onStartByteTypeChanged(int selectedIndex) {
        // Index 1 is decimal; the grid is redrawn too because its addresses follow the same base.
        ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal = selectedIndex == 1;
        ElrolorRfidApp.settings().save();
        updateStartByteDisplay();
        updateTagDataDisplayed();
    }

    //
    // number of bytes
    //

    public void onNumberOfBytesClicked(View view) {
        // Accepts up to 8192, always in decimal; isValid rejects odd counts and 0, since 0 is
        // reserved for "All", which only the segmented control sets.
        editNumber(getString(R.string.ReadWritePageNumberOfBytesKeyboardTitle),
                   null,
                   ElrolorRfidApp.settings().readWriteNumBytes,
                   8192,
                   true,
                   new EditNumberHandler() {
                        public void numberEntered(long value) {
                            ElrolorRfidApp.settings().readWriteNumBytes = (int)value;
                            ElrolorRfidApp.settings().save();

                            setReadTagData(null);
                            updateNumBytesButton();
                            updateTagDataDisplayed();
                        }
                        public void cancelled() { }
                        public boolean isValid(long value) {
                            if((value & 1) != 0) {
                                UgiUiUtil.showOk(ReadWriteActivity.this, getString(R.string.ReadWritePageIllegalNumberOfBytesAlertTitle), getString(R.string.ReadWritePageIllegalNumberOfBytesAlertBodyMultipleOf2));
                                return false;
                            }
                            if(value == 0) {
                                UgiUiUtil.showOk(ReadWriteActivity.this, getString(R.string.ReadWritePageIllegalNumberOfBytesAlertTitle), getString(R.string.ReadWritePageIllegalNumberOfBytesAlertBodyNotZero));
                                return false;
                            }
                            return true;
                        }
                   });
    }
    private void onNumberOfBytesTypeChanged(int selectedIndex) {
        // Any count change invalidates data already read.
        setReadTagData(null);
        if(selectedIndex == 0) // "All"
            ElrolorRfidApp.settings().readWriteNumBytes = 0; // use 0 to signify "all"
        else
            ElrolorRfidApp.settings().readWriteNumBytes = getCurrentDomainInfo().defaultNumBytesWhenEditing;

        ElrolorRfidApp.settings().save();
        updateNumBytesButton();
        updateTagDataDisplayed();
    }

    //
    // display
    //

    private void onDisplayTypeChanged(int index) {
        // The segment index is mapped through displayFormatsArray, so index 2 means Text for USER
        // but Info for PC.
        if(ElrolorRfidApp.settings().hf) {
            ElrolorRfidApp.settings().readWriteHfDisplayFormat = displayFormatsArray[index];
        }
        else {
            ElrolorRfidApp.settings().readWriteDisplayFormatPerDomain[ElrolorRfidApp.settings().readWriteDomainIndex] = displayFormatsArray[index];
        }
        ElrolorRfidApp.settings().save();
        updateTagDataDisplayed();
    }

    //
    // text
    //

    private void onDataAreaTextCharacterSetChanged(int index) {
        // Index 0 is ISO Latin-1 and 1 is UTF-8, matching the setup in onCreateWithJsObject; only
        // the rendering of editedData changes, not its bytes.
        if(index == 0)
            ElrolorRfidApp.settings().readWriteCharacterSet = "iso-8859-1"; // ISO Latin-1
        else
            ElrolorRfidApp.settings().readWriteCharacterSet = "utf-8"; // Unicode

        ElrolorRfidApp.settings().save();
        updateTagDataDisplayed();
    }

    private void onDataAreaTextPaddingChanged(int index) {
        // Only changes how the text is padded when typed text is turned back into bytes, and how
        // existing bytes render.
        ElrolorRfidApp.settings().readWriteLeadingZeros = index == 1; // 0 = Trailing, 1 = Leading
        ElrolorRfidApp.settings().save();
        updateTagDataDisplayed();
    }

    private void onDataAreaTextChanged() {
        // Reads the field on every change; the checks below decide whether editedData should
        // follow it.
        String newText = ((EditText)findViewById(R.id.read_write_data_area_text_text)).getText().toString();

        // Nothing has been read yet, so there is no byte length to fit the text into.
        if(editedData == null)
            return;

        if(getCurrentDisplayFormat() != DISPLAY_FORMAT_TEXT)
            return;

        // Equal text means the change came from setText in updateTagDataDisplayed; skipping it
        // avoids re-padding bytes the user did not touch.
        if(newText.equals(getEditedDataAsText()))
            return;

        try {
            // The charset name comes from settings and may be unknown to the platform, which lands
            // in the catch below.
            byte[] newTextData = newText.getBytes(ElrolorRfidApp.settings().readWriteCharacterSet);
            // The byte length is fixed by what was read, so longer text only raises an alert and
            // editedData stays as it was.
            if(newTextData.length > editedData.length)
                UgiUiUtil.showOk(this, getString(R.string.ReadWritePageTextDisplayTextTooLongAlertTitle), String.format(getString(R.string.ReadWritePageTextDisplayTextTooLongAlertBody), newTextData.length, editedData.length));
            else {
                // Copy newTextData into editedData, padding the rest with zeros
                int editedDataIndex = 0;
                // Example with 8 bytes and text "AB": leading mode writes six zeros then 'A','B';
                // trailing mode writes 'A','B' then six zeros.
                if(ElrolorRfidApp.settings().readWriteLeadingZeros) {
                    for(int i = editedData.length - newTextData.length; i > 0; --i)
                        editedData[editedDataIndex++] = 0;
                }
                for(byte b : newTextData)
                    editedData[editedDataIndex++] = b;
                while(editedDataIndex < editedData.length)
                    editedData[editedDataIndex++] = 0;
            }

            // Only the footer is refreshed; a full updateTagDataDisplayed would reset the text
            // field while the user types.
            updateUI();
        }
        catch(UnsupportedEncodingException e) {
            Ugi.log("onDataAreaTextChanged", e);
        }
    }

    //
    // "More" menu
    //

    private void showMoreMenu() {
        // Items are added in display order; which ones appear depends on HF mode, domain
        // writability and whether data exists.
        Collection<UgiUiUtil.MenuTitleAndHandler> items = new ArrayList<>();

        final ReadWriteActivity activity = this;

        // Password and lock items need a writable UHF domain; email also needs data in editedData.
        if(getCurrentDomainInfo().writable) {
            if(!ElrolorRfidApp.settings().hf) {
                items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuPassword), () -> { activity.doTagAccessPassword(null); }));
                items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuLockUnlock), () -> { activity.doLockUnlock(); }));
            }

            if(editedData != null)
                items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuSendEmail), () -> { activity.sendDataViaEmail(); }));
        }

        // Loading is always offered; saving needs writable data to store.
        items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuLoadData), () -> { activity.loadConfiguration(); }));

        if(getCurrentDomainInfo().writable && (editedData != null))
            items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuSaveData), () -> { activity.saveConfiguration(); }));

        // Killing is offered for any UHF domain, since it acts on the whole tag.
        if(!ElrolorRfidApp.settings().hf) {
            items.add(new UgiUiUtil.MenuTitleAndHandler(getString(R.string.ReadWritePageMoreMenuKillTag), () -> { activity.doKill(); }));
        }

        UgiUiUtil.showMenu(this, null, null, items.toArray(new UgiUiUtil.MenuTitleAndHandler[items.size()]));
    }

    //
    // Reading and writing, common code
    //

    public void disconnectedDialogCancelled() {
        // Stops the running inventory when the user gives up waiting for the reader to reconnect.
        Ugi.getSingleton().getActiveInventory().stopInventory();
    }

    /**
     * On a disconnect the waiting dialog is left alone; otherwise it is hidden and any stop code
     * other than normal is reported.
     */
    public void inventoryDidStop(int status) {
        if(status == UgiInventory.STOP_CODE_DISCONNECTED)
            return;

        UgiUiUtil.hideWaiting();

        if(status != UgiInventory.STOP_CODE_NORMAL) // 0: stopped without error
            UgiUiUtil.showInventoryError(this, status);
    }

    //
    // UgiInventoryDelegate callbacks
    //

    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData detailedPerReadData[]) {
        // In first-tag mode the first find starts the pending operation; later finds return early
        // because mostRecentEpc is already set.
        if(isFirstTagFoundMode()) {
            if(mostRecentEpc != null)
                return; // operation already started

            mostRecentEpc = tag.getEpc();

            startPendingOperation();
        }
        else {
            // With a known EPC the operation has already started, so a find only refreshes the
            // waiting message.
            updateWaitingForOperation();
        }
    }

    //
    // Reading
    //

    private void handleTagAccessError(UgiInventory.TagAccessReturnValues status, String alertTitle, Runnable completionWhenFirstTagFound) {
        // INVENTORY_STOPPED is silent; password errors offer to enter a password and rerun the
        // operation; any other error ends the operation with an alert.
        if(status == UgiInventory.TagAccessReturnValues.INVENTORY_STOPPED) {
            // Inventory already stopped so nothing to do here
        }
        else {
            if((status == UgiInventory.TagAccessReturnValues.PASSWORD_REQUIRED) || (status == UgiInventory.TagAccessReturnValues.WRONG_PASSWORD)) {
                int msg = (status == UgiInventory.TagAccessReturnValues.PASSWORD_REQUIRED) ? R.string.ReadWritePagePasswordRequired : R.string.ReadWritePageWrongPassword;

                final ReadWriteActivity activity = this;
                UgiUiUtil.showOkCancel(this,    // context
                                       alertTitle,  // alertTitle
                                       getString(msg), // message
                                       getString(R.string.ReadWritePagePasswordErrorSetPassword), // OK button label
                                       "",           // Cancel button label
                                       ()->{        // OK button blockHandler
                                           // doTagAccessPassword runs the completion only after a
                                           // password is entered, so the operation restarts with
                                           // the new password.
                                           activity.doTagAccessPassword(completionWhenFirstTagFound); // start the operation again
                                       },
                                       ()->{        // Cancel button blockHandler
                                           activity.finishedRequireGrokkerPasswordAction(); // finish up before exiting
                                       });
            }
            else {
                // Closes out the password requirement before the failure alert.
                finishedRequireGrokkerPasswordAction();

                // operation failed. stop with an alert
                UgiUiUtil.showOk(this, alertTitle, String.format(getString(R.string.ReadWritePageFailedAlertBody), UgiUiUtil.getTagAccessErrorMessage(status)));
            }
        }
    }

    private void updateWaitingForOperation() {
        // Shown as the operation message with the target EPC on a second line; nothing is shown
        // until an EPC is known.
        if(mostRecentEpc != null)
            UgiUiUtil.updateWaiting("@smaller@" + pendingOperationWaitingMessage + "\n" + mostRecentEpc.toString());
    }

    // Used by all tag operations
    private void startInventoryForOperation(PendingOperationAction pendingOperationAction, String pendingOperationWaitingMessage, boolean writing) {
        // Writing operations (write, lock, kill) first pass requireGrokkerPassword; the completion
        // given to the low-level start calls finishedRequireGrokkerPasswordAction if the waiting
        // dialog is cancelled. Reads start directly.
        if(writing) {
            final ReadWriteActivity activity = this;
            requireGrokkerPassword(() -> {
                startInventoryForOperationLow(pendingOperationAction, pendingOperationWaitingMessage, () -> {
                    activity.finishedRequireGrokkerPasswordAction();
                });
            },
                           () -> { // the user hit Cancel
                            // Cancelling the password step stops any running inventory.
                            UgiUiUtil.stopInventoryWithCompletionShowWaiting(activity, null);
                           },
                           false);
        }
        else
            startInventoryForOperationLow(pendingOperationAction, pendingOperationWaitingMessage, null);
    }

    /**
     * exec(0) begins the reader call; the action is cleared so it cannot run twice.
     */
    private void startPendingOperation() {
        pendingOperationAction.exec(0);
        pendingOperationAction = null;
        updateWaitingForOperation(); // show the operation and the EPC in the waiting message
    }

    private void startInventoryForOperationLow(PendingOperationAction pendingOperationAction, String pendingOperationWaitingMessage, Runnable maybeCompletion) {
        // Stored in fields because in first-tag mode the action runs later from inventoryTagFound.
        this.pendingOperationAction = pendingOperationAction;
        this.pendingOperationWaitingMessage = pendingOperationWaitingMessage;

        // An inventory still active from an earlier operation is reused instead of starting
        // another.
        boolean inventoryAlreadyRunning = Ugi.getSingleton().getActiveInventory() != null;

        // A reused inventory shows the operation message; otherwise "looking for tag", with the
        // passed-in EPC appended when there is one.
        String message = inventoryAlreadyRunning ?
                this.pendingOperationWaitingMessage :
                isFirstTagFoundMode() ?
                        getString(R.string.ReadWritePageWaitingAlertLookingForTag) :
                        (getString(R.string.ReadWritePageWaitingAlertLookingForTag) + ": " + epcPassedIn.toString());

        final ReadWriteActivity activity = this;

        // Cancelling the waiting dialog stops the inventory and then runs the completion, if any.
        UgiUiUtil.showWaiting(this,
                              message,
                              () -> {
                                  UgiUiUtil.stopInventoryWithCompletionShowWaiting(activity, null);

                                  if(maybeCompletion != null)
                                      maybeCompletion.run();
                              });

        if(inventoryAlreadyRunning) {
            // The delegate is reassigned so tag-found and stop callbacks reach this page, and the
            // action runs at once with the passed-in EPC.
            Ugi.getSingleton().getActiveInventory().setDelegate(this);

            mostRecentEpc = epcPassedIn;

            startPendingOperation();
        }
        else {
            // Start inventory

            UgiRfidConfiguration rfidConfiguration = getRfidConfiguration();

            // Clearing mostRecentEpc lets inventoryTagFound start the operation on the first tag
            // found.
            if(isFirstTagFoundMode()) {
                mostRecentEpc = null;
                Ugi.getSingleton().startInventory(this, rfidConfiguration);
            }
            else {
                // With a known EPC the inventory is started for that EPC and the operation is
                // issued right away without waiting for a find.
                mostRecentEpc = epcPassedIn;
                Ugi.getSingleton().startInventory(this, rfidConfiguration, epcPassedIn);
                startPendingOperation();
            }
        }
    }

    private UgiRfidConfiguration getRfidConfiguration() {
        // Single-find inventory, HF or UHF depending on settings, with the app's volume, a fast
        // power ramp and singleFindContinueInventory on; the operations afterwards work through
        // getActiveInventory().
        UgiRfidConfiguration rfidConfiguration = UgiRfidConfiguration.forInventoryType(ElrolorRfidApp.settings().hf ? UgiRfidConfiguration.InventoryTypes.HF_SINGLE_FIND : UgiRfidConfiguration.InventoryTypes.SINGLE_FIND);

        rfidConfiguration.volume = ElrolorRfidApp.settings().volume;
        rfidConfiguration.singleFindContinueInventory = true;
        rfidConfiguration.singleFindRampPowerMode = UgiRfidConfiguration.SingleFindRampPowerModes.Fast;

        return rfidConfiguration;
    }

    /**
     * The int password is shown unsigned through the 0xffffffffL mask, so a stored -1 appears as
     * 4294967295 (0xffffffff); entry is in hex and any value is accepted.
     */
    private void doTagAccessPassword(Runnable completion) {
        editNumber(getString(R.string.ReadWritePagePasswordAlertTitle),
                   getCurrentDomainInfo().lockStatusAffectsRead ?
                        getString(R.string.ReadWritePagePasswordMessageKillAccessDomains) :
                        getString(R.string.ReadWritePagePasswordMessageOtherDomains),
                   0xffffffffL & ElrolorRfidApp.settings().readWritePassword,
                   0xffffffffL,
                   false,
                   new EditNumberHandler() {
                        public void numberEntered(long value) {
                            // The cast keeps the low 32 bits, undoing the unsigned widening above.
                            ElrolorRfidApp.settings().readWritePassword = (int)value;
                            ElrolorRfidApp.settings().save();

                            if(completion != null)
                                completion.run();
                        }
                        public void cancelled() { }
                        public boolean isValid(long value) { return true; }
                   });
    }

    /**
     * Reads need no password check, so writing is false.
     */
    private void readTag() {
        final ReadWriteActivity activity = this;
        startInventoryForOperation((int numRetries) -> activity.readTagAfterEpcKnown(numRetries),
                                   getString(R.string.ReadWritePageWaitingAlertReadingTag),
                                   false);
    }

    /**
     * Turns the start byte and count into the min/max byte range the reader accepts.
     */
    private void readTagAfterEpcKnown(int numRetries) {
        int numBytes = ElrolorRfidApp.settings().readWriteNumBytes;
        int startByte = ElrolorRfidApp.settings().readWriteStartByte;

        int minNumBytes;
        int maxNumBytes;

        // "All" example: start 4 gives 65532, capped to 16384; start 60000 gives 5536. At least 2
        // bytes must come back.
        if(numBytes == 0) {
            // "All": read up to the end of the address space, at most 16384 bytes
            minNumBytes = 2;
            maxNumBytes = 65536 - startByte;
            if(maxNumBytes > 16384)
                maxNumBytes = 16384;
        }
        else {
            // A fixed count is clipped at the end of the 64 KiB space: 64 bytes from 65500 would
            // end at 65564, so min and max become 36.
            if(numBytes + startByte > 65536)
                minNumBytes = 65536 - startByte;
            else
                minNumBytes = numBytes;
            maxNumBytes = minNumBytes;
        }

        final ReadWriteActivity activity = this;
        // The password is sent only for domains whose lock status affects reads; other reads pass
        // 0.
        Ugi.getSingleton().getActiveInventory().readTag(mostRecentEpc, getCurrentDomainInfo().memoryBank, ElrolorRfidApp.settings().readWriteStartByte, minNumBytes, maxNumBytes, (getCurrentDomainInfo().lockStatusAffectsRead ? ElrolorRfidApp.settings().readWritePassword : 0), (UgiTag tag, byte data[], UgiInventory.TagAccessReturnValues returnValue) -> {
            // Still active means this attempt's result can be retried or the inventory stopped
            // here; otherwise it was stopped, e.g. by cancelling the waiting dialog.
            if(Ugi.getSingleton().getActiveInventory() != null) {
                int numRetriesToConsider = getCurrentDomainInfo().lockStatusAffectsRead ? NUM_RETRIES_READ_WHEN_COULD_BE_LOCKED : NUM_RETRIES_READ;
                if((numRetries < numRetriesToConsider) && ((returnValue == UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND) || (returnValue == UgiInventory.TagAccessReturnValues.GENERAL_ERROR))) {
                    // failed, but it may work if we try again
                    activity.readTagAfterEpcKnown(numRetries + 1);
                    // Returning keeps intermediate failures from clearing data or raising alerts;
                    // only the last attempt reaches the result handling below.
                    return;
                }
                else {
                    // success, or failed too many times
                    UgiUiUtil.updateWaiting(getString(R.string.ReadWritePageWaitingAlertFinishing));

                    // The waiting dialog is hidden only once the stop completes.
                    Ugi.getSingleton().getActiveInventory().stopInventory(() -> {
                        UgiUiUtil.hideWaiting();
                    });
                }
            }
            else {
                // inventory already stopped
                activity.finishedRequireGrokkerPasswordAction();
                UgiUiUtil.hideWaiting();
            }

            // Runs for the final attempt whether or not the inventory was still active.
            if(returnValue == UgiInventory.TagAccessReturnValues.OK) {
                activity.finishedRequireGrokkerPasswordAction();

                setReadTagData(data);
            }
            else {
                // Password errors can restart the whole read through readTag; the data is cleared
                // either way.
                activity.handleTagAccessError(returnValue, activity.getString(R.string.ReadWritePageFailedReadAlertTitle), () -> { activity.readTag(); });

                setReadTagData(null);
            }

            updateTagDataDisplayed();
        });
    }

    //
    // Writing
    //

    private void writeTag() {
        final ReadWriteActivity activity = this;
        startInventoryForOperation((int numRetries) -> activity.writeTagAfterEpcKnown(numRetries),
                                   getString(R.string.ReadWritePageWaitingAlertWritingTag),
                                   true);
    }

    /**
     * Sends editedData at the current start byte with the stored password.
     */
    private void writeTagAfterEpcKnown(int numRetries) {
        byte[] newData = editedData;
        // In first-tag mode null is passed, since the tag found need not be the one readTagData
        // came from.
        byte[] oldData = isFirstTagFoundMode() ? null : readTagData;

        final ReadWriteActivity activity = this;
        Ugi.getSingleton().getActiveInventory().writeTag(mostRecentEpc, getCurrentDomainInfo().memoryBank, ElrolorRfidApp.settings().readWriteStartByte, newData, oldData, ElrolorRfidApp.settings().readWritePassword, (UgiTag tag, UgiInventory.TagAccessReturnValues returnValue) -> {
            if(Ugi.getSingleton().getActiveInventory() != null) {
                // Unlike reads, no early return is needed here because all result handling sits in
                // the else branch.
                if((numRetries < NUM_RETRIES_WRITE) && ((returnValue == UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND) || (returnValue == UgiInventory.TagAccessReturnValues.GENERAL_ERROR))) {
                    // failed, but it may work if we try again
                    activity.writeTagAfterEpcKnown(numRetries + 1);
                }
                else {
                    // success, or failed too many times
                    UgiUiUtil.updateWaiting(getString(R.string.ReadWritePageWaitingAlertFinishing));

                    Ugi.getSingleton().getActiveInventory().stopInventory(() -> {
                        UgiUiUtil.hideWaiting();
                    });

                    if(returnValue == UgiInventory.TagAccessReturnValues.OK) {
                        activity.finishedRequireGrokkerPasswordAction();

                        // Writing to the EPC memory bank changes the EPC, so keep it up to date
                        if(getCurrentDomainInfo().memoryBank == UgiRfidConfiguration.MemoryBank.Epc) {
                            byte[] epcBytes = mostRecentEpc.toBytes();

                            for(int j = 0; j < editedData.length; ++j) {
                                int startByteIncludingManufacturerInfo = ElrolorRfidApp.settings().readWriteStartByte + j;

                                // the EPC starts at byte 4 of the EPC memory bank
                                if(startByteIncludingManufacturerInfo >= 4) {
                                    int epcBytesIndex = startByteIncludingManufacturerInfo - 4;
                                    if(epcBytesIndex < epcBytes.length)
                                        epcBytes[epcBytesIndex] = editedData[j];
                                }
                            }

                            mostRecentEpc = new UgiEpc(epcBytes);

                            // Keeps a passed-in EPC pointing at the renamed tag so later
                            // operations still find it.
                            if(epcPassedIn != null)
                                epcPassedIn = mostRecentEpc;
                        }

                        // After a successful write the written bytes are the tag's contents, and
                        // setReadTagData copies them into a new editedData.
                        setReadTagData(editedData); // no need to re-read, so use editedData
                        updateTagDataDisplayed();

                        UgiUiUtil.showToast(activity, getString(R.string.ReadWritePageWriteAlertTitle), getString(R.string.ReadWritePageAlertBodySuccessful));
                    }
                    else
                        activity.handleTagAccessError(returnValue, activity.getString(R.string.ReadWritePageWriteAlertTitle), () -> { activity.writeTag(); });
                }
            }
            else {
                // inventory already stopped
                activity.finishedRequireGrokkerPasswordAction();
                UgiUiUtil.hideWaiting();
            }
        });
    }

    //
    // Locking/unlocking
    //

    private void doLockUnlock() {
        // The title names the domain; the four items pass lock options 0 to 3, with labels that
        // mention reading only when lockStatusAffectsRead is true.
        String alertTitle = String.format(getString(R.string.ReadWritePageLockUnlockMenuTitle), getString(getCurrentDomainInfo().name_wideScreen_resourceId));

        final ReadWriteActivity activity = this;
        UgiUiUtil.MenuTitleAndHandler[] items = {
                new UgiUiUtil.MenuTitleAndHandler(getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockMenuReadableWritable) : getString(R.string.ReadWritePageLockUnlockMenuWritable), () -> { activity.doLockUnlockTag(0); } ),
                new UgiUiUtil.MenuTitleAndHandler(getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockMenuPermanentlyReadableWritable) : getString(R.string.ReadWritePageLockUnlockMenuPermanentlyWritable), () -> { activity.doLockUnlockTag(1); }),
                new UgiUiUtil.MenuTitleAndHandler(getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockMenuReadWriteRestricted) : getString(R.string.ReadWritePageLockUnlockMenuWriteRestricted), () -> { activity.doLockUnlockTag(2); }),
                new UgiUiUtil.MenuTitleAndHandler(getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockMenuPermanentlyNotReadableWritable) : getString(R.string.ReadWritePageLockUnlockMenuPermanentlyNotWritable), () -> { activity.doLockUnlockTag(3); })
        };

        UgiUiUtil.showMenu(this, alertTitle, null, items);
    }

    /**
     * The confirmation text follows lockOption and whether the lock also affects reading.
     */
    private void doLockUnlockTag(final int lockOption) { // 0 = writable, 1 = permanently writable, 2 = write restricted, 3 = permanently not writable
        String confirmationFormat = lockOption == 0 ? (getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockConfirmationReadableWritable) : getString(R.string.ReadWritePageLockUnlockConfirmationWritable)) :
                lockOption == 1 ? (getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockConfirmationPermanentlyReadableWritable) : getString(R.string.ReadWritePageLockUnlockConfirmationPermanentlyWritable)) :
                lockOption == 2 ? (getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockConfirmationReadWriteRestricted) : getString(R.string.ReadWritePageLockUnlockConfirmationWriteRestricted)) :
                    getCurrentDomainInfo().lockStatusAffectsRead ? getString(R.string.ReadWritePageLockUnlockConfirmationPermanentlyNotReadableWritable) : getString(R.string.ReadWritePageLockUnlockConfirmationPermanentlyNotWritable);

        final ReadWriteActivity activity = this;
        UgiUiUtil.showOkCancel(this,    // context
                               getString(R.string.ReadWritePageLockUnlockAlertTitle),  // alertTitle
                               String.format(confirmationFormat, getString(getCurrentDomainInfo().name_wideScreen_resourceId)), // message
                               "",        // OK button label
                               "",      // Cancel button label
                               ()->{        // OK button blockHandler
                                    // Example for EPC: mask 3 << 14 = 0xC000, and option 3 at
                                    // offset 4 adds 0x30, giving 0xC030. The result goes in a
                                    // field because the lock runs only after the tag is found.
                                    int mask = 3 << activity.getCurrentDomainInfo().lockUnlockMaskBitOffset;
                                    activity.maskAndAction = mask | (lockOption << activity.getCurrentDomainInfo().lockUnlockActionBitOffset);
                                    activity.lockUnlockTagWithMaskAndAction();
                               },
                               null);   // Cancel button blockHandler
    }

    /**
     * Also used as the retry completion from handleTagAccessError, which reuses the stored
     * maskAndAction.
     */
    private void lockUnlockTagWithMaskAndAction() {
        final ReadWriteActivity activity = this;
        startInventoryForOperation((int numRetries) -> activity.lockUnlockTagAfterEpcKnown(numRetries),
                                   getString(R.string.ReadWritePageWaitingAlertLockingUnlockingTag),
                                   true);
    }

    private void lockUnlockTagAfterEpcKnown(int numRetries) {
        final ReadWriteActivity activity = this;
        // Sends maskAndAction with the stored access password for the found EPC.
        Ugi.getSingleton().getActiveInventory().lockUnlockTag(mostRecentEpc, maskAndAction, ElrolorRfidApp.settings().readWritePassword, (UgiTag tag, UgiInventory.TagAccessReturnValues returnValue) -> {
            if(Ugi.getSingleton().getActiveInventory() != null) {
                if((numRetries < NUM_RETRIES_LOCK_UNLOCK) && ((returnValue == UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND) || (returnValue == UgiInventory.TagAccessReturnValues.GENERAL_ERROR))) {
                    // failed, but it may work if we try again
                    activity.lockUnlockTagAfterEpcKnown(numRetries + 1);
                }
                else {
                    // success, or failed too many times
                    UgiUiUtil.updateWaiting(getString(R.string.ReadWritePageWaitingAlertFinishing));

                    Ugi.getSingleton().getActiveInventory().stopInventory(() -> {
                        UgiUiUtil.hideWaiting();
                    });

                    if(returnValue == UgiInventory.TagAccessReturnValues.OK) {
                        activity.finishedRequireGrokkerPasswordAction();

                        UgiUiUtil.showToast(activity, getString(R.string.ReadWritePageLockUnlockAlertTitle), getString(R.string.ReadWritePageAlertBodySuccessful));
                    }
                    else
                        activity.handleTagAccessError(returnValue, activity.getString(R.string.ReadWritePageLockUnlockAlertTitle), () -> { activity.lockUnlockTagWithMaskAndAction(); });
                }
            }
            else {
                // inventory already stopped
                activity.finishedRequireGrokkerPasswordAction();
                UgiUiUtil.hideWaiting();
            }
        });
    }

    //
    // Killing
    //

    private void doKill() {
        // Asks for confirmation first, then for the kill password.
        final ReadWriteActivity activity = this;
        UgiUiUtil.showOkCancel(this,    // context
                               getString(R.string.ReadWritePageKillAlertTitle),  // alertTitle
                               getString(R.string.ReadWritePageKillAlertConfirmation), // message
                               "",        // OK button label
                               "",      // Cancel button label
                               ()->{        // OK button blockHandler
                                    activity.killTagAfterConfirmation();
                               },
                               null);   // Cancel button blockHandler
    }

    /**
     * The stored kill password is offered as an unsigned hex value; isValid rejects 0, so killing
     * always uses a nonzero password.
     */
    private void killTagAfterConfirmation() {
        final ReadWriteActivity activity = this;
        editNumber(getString(R.string.ReadWritePagePasswordAlertTitle),
                   getString(R.string.ReadWritePageKillPasswordAlertTitle),
                   0xffffffffL & ElrolorRfidApp.settings().killPassword,
                   0xffffffffL,
                   false,
                   new EditNumberHandler() {
                        public void numberEntered(long value) {
                            ElrolorRfidApp.settings().killPassword = (int)value;
                            ElrolorRfidApp.settings().save();
                            activity.killTagWithPassword();
                        }
                        public boolean isValid(long value) {
                            if(value == 0) {
                                UgiUiUtil.showOk(ReadWriteActivity.this, getString(R.string.ReadWritePageKillAlertTitle), getString(R.string.ReadWritePageKillPasswordZeroAlertBody));
                                return false;
                            }
                            return true;
                        }
                        public void cancelled() { }
                   });
    }

    /**
     * Marked as writing so the password check runs before the inventory starts.
     */
    private void killTagWithPassword() {
        final ReadWriteActivity activity = this;
        startInventoryForOperation((int numRetries) -> activity.killTagAfterEpcKnown(numRetries),
                                   getString(R.string.ReadWritePageWaitingAlertKillingTag),
                                   true);
    }

    private void killTagAfterEpcKnown(int numRetries) {
        final ReadWriteActivity activity = this;
        // Uses the kill password, not the access password used by the other operations.
        Ugi.getSingleton().getActiveInventory().killTag(mostRecentEpc, ElrolorRfidApp.settings().killPassword, (UgiTag tag, UgiInventory.TagAccessReturnValues returnValue) -> {
            if(Ugi.getSingleton().getActiveInventory() != null) {
                if((numRetries < NUM_RETRIES_KILL) && ((returnValue == UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND) || (returnValue == UgiInventory.TagAccessReturnValues.GENERAL_ERROR))) {
                    // failed, but it may work if we try again
                    activity.killTagAfterEpcKnown(numRetries + 1);
                }
                else {
                    // success, or failed too many times
                    UgiUiUtil.updateWaiting(getString(R.string.ReadWritePageWaitingAlertFinishing));

                    Ugi.getSingleton().getActiveInventory().stopInventory(() -> {
                        UgiUiUtil.hideWaiting();
                    });

                    // Called for every final result before the outcome is reported.
                    activity.finishedRequireGrokkerPasswordAction();

                    if(returnValue == UgiInventory.TagAccessReturnValues.OK) {
                        UgiUiUtil.showToast(activity, getString(R.string.ReadWritePageKillAlertTitle), getString(R.string.ReadWritePageAlertBodySuccessful));
                    }
                    else if(returnValue == UgiInventory.TagAccessReturnValues.INVENTORY_STOPPED) {
                        // Inventory already stopped so nothing to do here
                    }
                    else {
                        // A wrong password offers Retry, which goes back to password entry; other
                        // errors show the reader's error message.
                        if(returnValue == UgiInventory.TagAccessReturnValues.WRONG_PASSWORD) {
                                UgiUiUtil.showOkCancel(activity,   // context
                                                       getString(R.string.ReadWritePageKillAlertTitle),  // alertTitle
                                                       getString(R.string.ReadWritePageWrongKillPassword), // message
                                                       getString(R.string.Retry), // OK button label
                                                       "", // Cancel button label
                                                       ()->{ // OK button blockHandler
                                                            activity.killTagAfterConfirmation();
                                                       },
                                                       null); // Cancel button blockHandler
                        }
                        else {
                            activity.finishedRequireGrokkerPasswordAction();

                            UgiUiUtil.showOk(activity, getString(R.string.ReadWritePageKillAlertTitle), String.format(getString(R.string.ReadWritePageFailedAlertBody), UgiUiUtil.getTagAccessErrorMessage(returnValue)));
                        }
                    }
                }
            }
            else {
                // inventory already stopped
                activity.finishedRequireGrokkerPasswordAction();
                UgiUiUtil.hideWaiting();
            }
        });
    }

    //
    // Sending data by email
    //

    private void sendDataViaEmail() {
        // Reached only from the More menu, which offers it only when editedData is non-null.
        String emailSubject = getString(R.string.ReadWritePageSendEmailSubject);

        StringBuilder s = new StringBuilder();
        // The first line uses the UUID label in HF mode and the EPC label otherwise, and is left
        // blank when no tag is known.
        s.append(String.format("%s %s\n", getString(ElrolorRfidApp.settings().hf ? R.string.ReadWriteUuidLabel : R.string.ReadWriteEpcLabel), mostRecentEpc != null ? mostRecentEpc.toString() : ""));
        s.append(String.format("%s %s\n", getString(R.string.ReadWritePageDomainLabel), getString(getCurrentDomainInfo().name_wideScreen_resourceId)));
        // The start byte line appears only when it is above 0, in the base chosen by the user.
        if(ElrolorRfidApp.settings().readWriteStartByte > 0) {
            s.append(String.format("%s ", getString(R.string.ReadWritePageStartByteLabel)));
            if(ElrolorRfidApp.settings().readWriteStartByteDisplayFormatDecimal)
                s.append(ElrolorRfidApp.settings().readWriteStartByte);
            else
                s.append(String.format("0x%04x", ElrolorRfidApp.settings().readWriteStartByte));
            s.append('\n');
        }

        // Locale.ENGLISH keeps the byte count in ASCII digits whatever the device locale.
        s.append(String.format(Locale.ENGLISH, "%s %d\n", getString(R.string.ReadWritePageNumberOfBytesLabel), editedData.length));
        switch(getCurrentDisplayFormat()) {
            case DISPLAY_FORMAT_TEXT:
                s.append(String.format("%s %s", getString(R.string.ReadWritePageSendEmailDataAsText), getEditedDataAsText()));
                break;

            // Bytes are written unsigned, so 0xff appears as 255.
            case DISPLAY_FORMAT_DECIMAL:
                s.append(getString(R.string.ReadWritePageSendEmailDataAsDecimal));
                for(byte b : editedData) {
                    s.append(' ');
                    s.append(b & 0xff);
                }
                break;

            // Hex is used for both Hex and Info formats; Java formats a negative byte with %02x as
            // its unsigned value, so -1 becomes " ff".
            default:
                s.append(getString(R.string.ReadWritePageSendEmailDataAsHex));
                for(byte b : editedData)
                    s.append(String.format(" %02x", b));
                break;
        }
        s.append('\n');

        String body = s.toString();

        sendDataViaEmail(emailSubject, body, true);
    }

    //
    // "Load Configuration" and "Save Configuration" menu items
    //

    private Settings.SavedConfiguration getConfiguration() {
        // Captures domain, start byte, count, password and a copy of editedData, so later edits do
        // not change a saved entry.
        Settings.SavedConfiguration savedConfiguration = new Settings.SavedConfiguration();
        savedConfiguration.domainIndex = ElrolorRfidApp.settings().readWriteDomainIndex;
        savedConfiguration.startByte = ElrolorRfidApp.settings().readWriteStartByte;
        savedConfiguration.numBytes = ElrolorRfidApp.settings().readWriteNumBytes;
        savedConfiguration.password = ElrolorRfidApp.settings().readWritePassword;
        savedConfiguration.data = Arrays.copyOf(editedData, editedData.length);

        return savedConfiguration;
    }

    private void setConfiguration(Settings.SavedConfiguration savedConfiguration) {
        // readTagData is kept only if domain, start byte and length all match the saved entry, so
        // the grid still compares like with like.
        if((readTagData != null) && ((ElrolorRfidApp.settings().readWriteDomainIndex != savedConfiguration.domainIndex) || (ElrolorRfidApp.settings().readWriteStartByte != savedConfiguration.startByte) || (readTagData.length != savedConfiguration.data.length)))
            setReadTagData(null);

        ElrolorRfidApp.settings().readWriteDomainIndex = savedConfiguration.domainIndex;
        UgiSegmentedControl domainControl = (UgiSegmentedControl)findViewById(R.id.read_write_domain_sgemented_control);
        // Sets the control and the settings directly; unlike onDomainChanged, the saved start byte
        // and count are used instead of domain defaults.
        domainControl.setSelectedIndex(ElrolorRfidApp.settings().readWriteDomainIndex, false);
        ElrolorRfidApp.settings().readWriteStartByte = savedConfiguration.startByte;
        ElrolorRfidApp.settings().readWriteNumBytes = savedConfiguration.numBytes;
        ElrolorRfidApp.settings().readWritePassword = savedConfiguration.password;
        ElrolorRfidApp.settings().save();

        // Runs before editedData is replaced, so the data area is drawn again below with the
        // loaded bytes.
        updateForDomainChanged();

        // Assigned directly rather than through setReadTagData, so any kept readTagData stays as
        // the baseline.
        editedData = Arrays.copyOf(savedConfiguration.data, savedConfiguration.data.length); // can be empty

        updateTagDataDisplayed();
    }

    private void loadConfiguration() {
        // With no saved entries only an alert is shown.
        if(ElrolorRfidApp.settings().savedConfigurations.size() == 0)
            UgiUiUtil.showOk(this, getString(R.string.ReadWritePageMoreMenuLoadData), getString(R.string.ReadWritePageLoadDataNone));
        else {
            Set<String> nameSet = ElrolorRfidApp.settings().savedConfigurations.keySet();
            String[] names = nameSet.toArray(new String[nameSet.size()]);
            // Names are listed alphabetically and the choice is looked up by name rather than by
            // index.
            Arrays.sort(names);

            final ReadWriteActivity activity = this;
            UgiUiUtil.showChoices(this,
                                  names,
                                  0,
                                  getString(R.string.ReadWritePageMoreMenuLoadData),
                                  null,
                                  getString(R.string.ReadWritePageLoadDataLoad),
                                  true,
                                  (int selectedIndex, String selectedString) -> {
                                      Settings.SavedConfiguration savedConfiguration = ElrolorRfidApp.settings().savedConfigurations.get(selectedString);
                                      activity.setConfiguration(savedConfiguration);
                                      UgiUiUtil.showToast(activity, getString(R.string.ReadWritePageMoreMenuLoadData), String.format(getString(R.string.ReadWritePageLoadDataLoadedToast), selectedString));
                                  },
                                  null,
                                  null);
        }
    }

    private void saveConfiguration() {
        final ReadWriteActivity activity = this;
        // The OK button is enabled for any non-empty text; the name is trimmed before use and an
        // existing name asks before overwriting.
        UgiUiUtil.showTextInput(this,    // context
                                getString(R.string.ReadWritePageMoreMenuSaveData),  // alertTitle
                                getString(R.string.ReadWritePageSaveDataEnterName), // message
                                getString(R.string.ReadWritePageLoadDataSave), // OK button label
                                null,
                                InputType.TYPE_CLASS_TEXT,
                                null,
                                false,
                                (text, unusedFlag) -> {  // OK button callback
                                    String name = text.trim();
                                    if(ElrolorRfidApp.settings().savedConfigurations.containsKey(name))
                                        UgiUiUtil.showOkCancel(activity, activity.getString(R.string.ReadWritePageMoreMenuSaveData), String.format(activity.getString(R.string.ReadWritePageSaveDataConfirmOverwrite), name), "", "", () -> { activity.saveConfiguration2(name); }, null);
                                    else
                                        activity.saveConfiguration2(name);
                                },
                                null,       // Cancel button callback
                                text -> { return text.length() > 0; }); // whether the OK button is enabled
    }

    /**
     * put replaces any entry with the same name; the settings are saved at once so the entry
     * persists.
     */
    private void saveConfiguration2(String name) {
        Settings.SavedConfiguration configuration = getConfiguration();

        ElrolorRfidApp.settings().savedConfigurations.put(name, configuration);
        ElrolorRfidApp.settings().save();

        UgiUiUtil.showToast(this, getString(R.string.ReadWritePageMoreMenuSaveData), String.format(getString(R.string.ReadWritePageLoadDataSavedToast), name));
    }
}
