/*
 * Shows a byte array as a scrolling table of four-byte rows, with a header row first, then an
 * address column and one column per byte, and lets the user edit bytes through a slide-in
 * HexDecimalKeyboardView. setData supplies the original and edited arrays and the memory offset of
 * their first byte. The adapter maps list positions to rows, and rows plus columns back to
 * offsets. Tapping a byte cell highlights it and either reuses the keyboard already shown by the
 * ElrolorRfidActivity or creates a new one. The keyboard writes straight into the edited array,
 * and its change callback moves the highlight, retitles the slide-in and redraws; bytes that
 * differ from the original are drawn in the changed color.
 */
package com.elrolor.turckrfid2.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;

public class DataTableView extends ListView {

    /**
     * A cell's index in this array is its column: index 0 is the address, and 1 to 4 are the bytes
     * at positions 0 to 3 within a row.
     */
    private static final int[] CELL_VIEW_IDS = new int[]{
            R.id.data_table_item_address,
            R.id.data_table_item_d0,
            R.id.data_table_item_d1,
            R.id.data_table_item_d2,
            R.id.data_table_item_d3,
    };

    public interface OnShowHideKeyboardCallback {
        void exec(boolean show);
    }

    /**
     * Used only to color cells whose byte differs. It may be null, and then every unhighlighted
     * byte cell shows the changed color.
     */
    private byte[] originalData;
    /**
     * Index 0 holds the byte at startOffset. The same array is handed to the keyboard, which
     * writes into it in place.
     */
    private byte[] editedData;
    /**
     * Absolute offset of editedData[0]. It need not be a multiple of 4, so the first row can start
     * with blank cells.
     */
    private int startOffset;
    private boolean writable;

    // offset being edited, or -1
    private int highlightOffset;

    // views that should be hidden while the keyboard is shown
    private final List<View> viewsToHideWhenKeyboardShown = new ArrayList<>();

    private boolean displayAddressInDecimal;
    private boolean displayDataInDecimal;
    private Runnable onDataChanged;
    private Runnable onTouchNotWritable;
    private OnShowHideKeyboardCallback onShowHideKeyboard;

    public byte[] getOriginalData() {
        return originalData;
    }

    public byte[] getEditedData() {
        return editedData;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * The arrays are stored by reference, so later writes by the keyboard are visible through
     * getEditedData. The highlight is reset because the old offset may not exist in the new data.
     * If originalData is given, it must be at least as long as editedData, because both are read
     * at the same index.
     */
    public void setData(byte[] originalData, byte[] editedData, int startOffset, boolean writable) {
        this.originalData = originalData;
        this.editedData = editedData;
        this.startOffset = startOffset;
        this.writable = writable;
        this.highlightOffset = -1;

        update();
    }

    public boolean isDisplayDataInDecimal() {
        return displayDataInDecimal;
    }

    public void setDisplayDataInDecimal(boolean displayDataInDecimal) {
        this.displayDataInDecimal = displayDataInDecimal;
        update();
    }

    public boolean isDisplayAddressInDecimal() {
        return displayAddressInDecimal;
    }

    public void setDisplayAddressInDecimal(boolean displayAddressInDecimal) {
        this.displayAddressInDecimal = displayAddressInDecimal;
        update();
    }

    public DataTableView(Context context, AttributeSet attr) {
        super(context, attr);

        // The adapter is installed here, which is why update() can cast getAdapter() to
        // OurListAdapter.
        setAdapter(new OurListAdapter());
    }

    /**
     * Views listed here are set GONE when a new keyboard slides in and set back to VISIBLE by the
     * keyboard's close callback.
     */
    public void addViewToHideWhenKeyboardShown(View view) {
        viewsToHideWhenKeyboardShown.add(view);
    }

    public void setOnDataChanged(Runnable onDataChanged) {
        this.onDataChanged = onDataChanged;
    }

    public void setOnTouchNotWritable(Runnable onTouchNotWritable) {
        this.onTouchNotWritable = onTouchNotWritable;
    }

    public void setOnShowHideKeyboard(OnShowHideKeyboardCallback onShowHideKeyboard) {
        this.onShowHideKeyboard = onShowHideKeyboard;
    }

    private int getDataLength() {
        // The length comes from editedData alone, so with no data the table shows only the header.
        return editedData != null ? editedData.length : 0;
    }

    // offset of the byte one past the end of the data
    private int getLastByte() {
        return startOffset + getDataLength();
    }

    // address row (=byte offset / 4)
    private int getFirstRow() {
        return startOffset / 4;
    }

    private int getLastRow() {
        // This is the row just past the last data row, counted from address 0. Example:
        // startOffset 2 with 4 bytes gives last byte 6, (6 + 3) / 4 = 2, and first row 0, so rows
        // 0 and 1 are shown.
        return getDataLength() == 0 ? getFirstRow() : (getLastByte() + 3) / 4;
    }

    private class OurListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The extra one is the header row; the data rows number getLastRow() - getFirstRow().
            // Empty data gives a count of 1.
            return getLastRow() - getFirstRow() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // initialize view
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.data_table_item, parent, false);

                for (int cellIndex = 0; cellIndex < CELL_VIEW_IDS.length; cellIndex++) {
                    TextView cellView = convertView.findViewById(CELL_VIEW_IDS[cellIndex]);
                    // The column index is stored on the cell, and the row index is read from the
                    // cell's parent, whose tag getView rewrites on every bind.
                    cellView.setTag(cellIndex);
                    cellView.setOnClickListener(view -> {
                        View rowView = (View) view.getParent();
                        int row = (Integer) rowView.getTag();
                        int col = (Integer) view.getTag();
                        int offset = getOffsetForBody(row, col);
                        // A result of -1 covers the address column, blank cells before startOffset
                        // or past the data, and the header row. Row -1 maps below firstRow * 4,
                        // which is never above startOffset.
                        if (offset != -1) {
                            doByteClicked(offset);
                        }
                    });
                }
            }

            // list position 0 is the header row
            int row = position - 1;
            // The click listener reads this tag to find the row; the header row stores -1.
            convertView.setTag(row);
            if (row == -1) {
                // header row
                convertView.setBackgroundColor(getResources().getColor(R.color.data_table_view_background_header));

                for (int cellIndex = 0; cellIndex < CELL_VIEW_IDS.length; cellIndex++) {
                    TextView cellView = convertView.findViewById(CELL_VIEW_IDS[cellIndex]);
                    cellView.setTypeface(Typeface.DEFAULT_BOLD);
                    cellView.setText(getTextForHeader(cellIndex));
                    cellView.setTextColor(getResources().getColor(R.color.data_table_view_text_color_unchanged));
                }
            }
            else {
                // body (data) row
                convertView.setBackgroundColor(getResources().getColor((row & 1) == 0 ? R.color.data_table_view_background_even_row : R.color.data_table_view_background_odd_row));

                for (int cellIndex = 0; cellIndex < CELL_VIEW_IDS.length; cellIndex++) {
                    TextView cellView = convertView.findViewById(CELL_VIEW_IDS[cellIndex]);
                    cellView.setTypeface(Typeface.DEFAULT);
                    cellView.setText(getTextForBody(row, cellIndex));
                    cellView.setTextColor(getTextColorForBody(row, cellIndex));
                }
            }

            return convertView;
        }
    }

    /**
     * This only notifies the adapter. Each cell's text and color are then recomputed from the
     * fields when its view rebinds.
     */
    private void update() {
        ((OurListAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Example: startOffset 6 gives first row 1. Row 0, column 1 is offset 4, which is below
     * startOffset, so the result is -1 and the cell is blank; column 3 is offset 6, the first data
     * byte.
     */
    private int getOffsetForBody(int row, int col) {
        if (col == 0) {
            return -1;
        }

        int offset = (getFirstRow() + row) * 4 + col - 1;

        if (offset < startOffset || offset >= getLastByte()) {
            return -1;
        }

        return offset;
    }

    private String getTextForHeader(int col) {
        return col == 0 ? getResources().getString(R.string.DataTableByteLabel) : "" + (col - 1);
    }

    private String getTextForBody(int row, int col) {
        // Row addresses are absolute. Example: with startOffset 6, row 0 covers 4 to 7, shown as
        // 0004-0007 in hex or 4-7 in decimal.
        int firstByteAddress = (getFirstRow() + row) * 4;

        if (col == 0) {
            // row address
            int lastByteAddress = firstByteAddress + 3;
            if (displayAddressInDecimal) {
                return firstByteAddress + "-" + lastByteAddress;
            } else {
                return String.format("%04x-%04x", firstByteAddress, lastByteAddress);
            }
        }

        int offset = getOffsetForBody(row, col);
        if (offset != -1) {
            int val = editedData[offset - startOffset];
            if (displayDataInDecimal) {
                // Java bytes are signed, so adding 256 makes -1 show as 255.
                return Integer.toString(val < 0 ? val + 256 : val);
            }
            else {
                // %x prints a negative Byte as its unsigned value, so -1 shows as ff.
                return String.format("%02x", (byte) val);
            }
        }

        return "";
    }

    private int getTextColorForBody(int row, int col) {
        if (col == 0) {
            return getResources().getColor(R.color.data_table_view_text_color_address);
        }

        int offset = getOffsetForBody(row, col);
        if (offset != -1) {
            // The highlight color takes precedence over the changed and unchanged colors.
            if (offset == highlightOffset) {
                return getResources().getColor(R.color.data_table_view_text_color_highlight);
            }
            if (originalData != null && editedData[offset - startOffset] == originalData[offset - startOffset]) {
                return getResources().getColor(R.color.data_table_view_text_color_unchanged);
            }
            else {
                return getResources().getColor(R.color.data_table_view_text_color_changed);
            }
        }

        return getResources().getColor(R.color.data_table_view_text_color_unchanged);
    }

    /**
     * When the table is not writable, only the callback runs and no highlight is set.
     */
    private void doByteClicked(int offset) {
        Activity activity = UgiUiUtil.getParentActivity(this);
        // This check comes first, so without a ElrolorRfidActivity even the not-writable callback is
        // skipped.
        if (activity == null || !(activity instanceof ElrolorRfidActivity)) {
            Ugi.log("DataTableView.doByteClicked: can't get ElrolorRfidActivity to add keyboard to");
            return;
        }

        ElrolorRfidActivity elrolorRfidActivity = (ElrolorRfidActivity) activity;

        if (!isWritable()) {
            if (onTouchNotWritable != null) {
                onTouchNotWritable.run();
            }
        } else {
            // The highlight is set first because setDataBeingEdited below uses highlightOffset as
            // the byte to edit.
            highlightOffset = offset;
            update();

            HexDecimalKeyboardView keyboardView;
            View slideInView = elrolorRfidActivity.getSlideInView();
            // A keyboard that is already shown is reused, so tapping another byte only moves its
            // position. Any other kind of slide-in view ends the click without editing.
            if (slideInView != null) {
                if (!(slideInView instanceof HexDecimalKeyboardView)) {
                    Ugi.log("DataTableView.doByteClicked: current slide in view is not a HexDecimalKeyboardView");
                    return;
                }
                keyboardView = (HexDecimalKeyboardView) slideInView;
            }
            else {
                for (View v : viewsToHideWhenKeyboardShown) {
                    v.setVisibility(View.GONE);
                }
                if (onShowHideKeyboard != null) {
                    onShowHideKeyboard.exec(true);
                }

                keyboardView = new HexDecimalKeyboardView(getContext(), null);
                // The keyboard starts in the same base as the table's data column.
                keyboardView.setDecimal(displayDataInDecimal);
                HexDecimalKeyboardView keyboardRef = keyboardView;
                // This runs after each byte commit or backspace step. The keyboard's new offset
                // becomes the highlight, so the table follows the cursor, and onDataChanged runs
                // before the redraw.
                keyboardView.setOnChange(() -> {
                    highlightOffset = keyboardRef.getDataOffset();
                    updateKeyboardTitle(elrolorRfidActivity);
                    if (onDataChanged != null) {
                        onDataChanged.run();
                    }
                    update();
                });
                // The final callback undoes the steps above: it clears the highlight, makes the
                // hidden views visible again and reports the keyboard as hidden.
                elrolorRfidActivity.showBottomSlideIn(keyboardView, "", true, () -> {
                    highlightOffset = -1;
                    update();
                    for (View v : viewsToHideWhenKeyboardShown) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (onShowHideKeyboard != null) {
                        onShowHideKeyboard.exec(false);
                    }
                });
            }
            // This runs for both a reused and a new keyboard. It points the keyboard at the shared
            // editedData and loads the tapped byte.
            keyboardView.setDataBeingEdited(editedData, startOffset, highlightOffset);

            updateKeyboardTitle(elrolorRfidActivity);
        }
    }

    private void updateKeyboardTitle(ElrolorRfidActivity elrolorRfidActivity) {
        // The absolute offset is shown as four hex digits, so offset 6 gives 0x0006.
        String curByteStr = String.format("0x%04x", highlightOffset);
        String title = String.format("%s: %s", getResources().getString(R.string.DataTableByteLabel), curByteStr);

        elrolorRfidActivity.updateSlideInTitle(title);
    }
}
