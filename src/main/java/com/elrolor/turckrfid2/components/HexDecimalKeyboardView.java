/*
 * Provides an on-screen keypad that either edits a byte array one byte at a time or builds a
 * single number up to maxValue, in hex or decimal. setDataBeingEdited switches it to data mode and
 * loads the current byte into numberBeingEdited. Each committed byte is written into the caller's
 * array, the position advances and wraps at the end, and onChange runs. In hex data mode, two
 * digit presses make a byte and there is no Enter; in decimal, or without data, digits accumulate
 * and Enter commits the value or just notifies. Backspace first removes typed input, then steps
 * back one byte; updateUI picks the views for the mode and updateNumberDisplay redraws the value.
 */
package com.elrolor.turckrfid2.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;
import com.nordalio.api.UgiUiUtil;

public class HexDecimalKeyboardView extends LinearLayout {

    private String title;
    private boolean decimal;
    /**
     * True while the next hex digit in data mode is the high nibble. It is cleared after the first
     * digit and set again whenever a value is loaded.
     */
    private boolean hexByteIsDigit0;
    /**
     * Holds the high nibble until the second digit arrives; it is shown on screen but is not yet
     * part of numberBeingEdited.
     */
    private int hexByteDigit0Entered;
    private long numberBeingEdited;
    private long maxValue;
    /**
     * False right after a value is loaded, so the first digit replaces that value instead of being
     * appended to it.
     */
    private boolean numberHasBeenChanged;
    private byte[] dataBeingEdited;
    private int dataStartOffset;
    /**
     * Absolute offset of the byte being edited, stored at dataBeingEdited[dataOffset -
     * dataStartOffset].
     */
    private int dataOffset;
    private Runnable onChange;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        updateUI();
    }

    public boolean isDecimal() {
        return decimal;
    }

    public void setDecimal(boolean decimal) {
        this.decimal = decimal;
        updateUI();
    }

    public long getNumberBeingEdited() {
        return numberBeingEdited;
    }

    /**
     * Resets the digit state, so typing starts fresh on the new value.
     */
    public void setNumberBeingEdited(long number) {
        this.numberBeingEdited = number;
        this.numberHasBeenChanged = false;
        this.hexByteIsDigit0 = true;
        updateNumberDisplay();
    }

    public long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
        updateTextSize();
    }

    public byte[] getDataBeingEdited() {
        return dataBeingEdited;
    }

    public int getDataStartOffset() {
        return dataStartOffset;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    /**
     * The array is kept and written in place. dataOffset must lie between startOffset and
     * startOffset + length - 1, or the load below indexes outside the array. maxValue is fixed at
     * 255 for byte values, and updateUI runs first so the mode's views are set before the value is
     * drawn.
     */
    public void setDataBeingEdited(byte[] data, int startOffset, int dataOffset) {
        this.dataBeingEdited = data;
        this.dataStartOffset = startOffset;
        this.dataOffset = dataOffset;
        this.maxValue = 255;
        updateUI();
        // The & 0xff turns the signed byte into a value from 0 to 255.
        setNumberBeingEdited(this.dataBeingEdited[this.dataOffset - this.dataStartOffset] & 0xff);
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private boolean editingData() {
        return dataBeingEdited != null;
    }

    public HexDecimalKeyboardView(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater.from(getContext()).inflate(R.layout.hex_decimal_keyboard_view, this, true);

        // Every Button in the layout is treated as a digit key whose tag holds its value as a
        // decimal string; a tag of "11" gives digit 11, shown as B.
        View.OnClickListener digitListener = view -> {
            int digit = Integer.parseInt((String) view.getTag());
            onDigit(digit);
        };
        UgiUiUtil.traverseSubviews(this, (View v) -> {
            if (v instanceof Button) {
                ((Button) v).setOnClickListener(digitListener);
            }
            return null;
        });

        // These are set after the traversal, so they replace any digit listener on those views.
        findViewById(R.id.hex_decimal_keyboard_enter).setOnClickListener(view -> onEnter());
        findViewById(R.id.hex_decimal_keyboard_backspace).setOnClickListener(view -> onBackspace());

        updateUI();
    }

    private void updateUI() {
        // title
        TextView titleView = findViewById(R.id.hex_decimal_keyboard_title);
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        else {
            titleView.setVisibility(View.GONE);
        }

        TextView hex0View = findViewById(R.id.hex_decimal_keyboard_hex_digit_0);
        TextView hex1View = findViewById(R.id.hex_decimal_keyboard_hex_digit_1);

        // number
        TextView numberView = findViewById(R.id.hex_decimal_keyboard_number);
        View spacerLeftView = findViewById(R.id.hex_decimal_keyboard_number_spacer_left);
        View spacerRightView = findViewById(R.id.hex_decimal_keyboard_number_spacer_right);

        // enter button
        ImageButton enterView = findViewById(R.id.hex_decimal_keyboard_enter);

        // Hex data mode hides Enter because the second digit commits the byte; INVISIBLE keeps
        // Enter's space in the layout.
        if (editingData() && !decimal) {
            // hex digit view (editing data in hex)
            hex0View.setVisibility(View.VISIBLE);
            hex1View.setVisibility(View.VISIBLE);
            numberView.setVisibility(View.GONE);
            spacerLeftView.setVisibility(View.GONE);
            spacerRightView.setVisibility(View.GONE);
            enterView.setVisibility(View.INVISIBLE);
        }
        else {
            // number views
            hex0View.setVisibility(View.GONE);
            hex1View.setVisibility(View.GONE);
            numberView.setVisibility(View.VISIBLE);
            spacerLeftView.setVisibility(decimal ? View.VISIBLE : View.GONE);
            spacerRightView.setVisibility(decimal ? View.VISIBLE : View.GONE);
            enterView.setVisibility(View.VISIBLE);
            updateTextSize();
        }

        // show hex vs decimal
        if (decimal) {
            findViewById(R.id.hex_decimal_keyboard_hex).setVisibility(View.GONE);
            findViewById(R.id.hex_decimal_keyboard_decimal).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.hex_decimal_keyboard_hex).setVisibility(View.VISIBLE);
            findViewById(R.id.hex_decimal_keyboard_decimal).setVisibility(View.GONE);
        }

        updateNumberDisplay();
    }

    private void updateTextSize() {
        TextView numberView = findViewById(R.id.hex_decimal_keyboard_number);
        // The size depends only on maxValue, so it is reapplied both when maxValue changes and
        // when the number views are shown.
        float textSize = maxValue < 65536 ? 34 : 20;
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    private String hexDigitToString(int hexDigit) {
        // Example: 11 gives 'A' + 1 = 'B'. Values above 15 would give letters past F.
        return "" + (char) (hexDigit < 10 ? '0' + hexDigit : 'A' + hexDigit - 10);
    }

    private void updateNumberDisplay() {
        if (editingData() && !decimal) {
            TextView digit0View = findViewById(R.id.hex_decimal_keyboard_hex_digit_0);
            TextView digit1View = findViewById(R.id.hex_decimal_keyboard_hex_digit_1);

            // The cast applies before the shift, so for 0xA5 the two views show A and 5.
            digit0View.setText(hexDigitToString((int) numberBeingEdited >> 4));
            digit1View.setText(hexDigitToString((int) numberBeingEdited & 0xf));

            highlightDigit();
        }
        else {
            TextView numberView = findViewById(R.id.hex_decimal_keyboard_number);

            if (decimal) {
                numberView.setText("" + numberBeingEdited);
            }
            else {
                numberView.setText(String.format("%X", numberBeingEdited));
            }
        }
    }

    private void highlightDigit() {
        TextView digit0View = findViewById(R.id.hex_decimal_keyboard_hex_digit_0);
        TextView digit1View = findViewById(R.id.hex_decimal_keyboard_hex_digit_1);

        int highlightColor = getResources().getColor(R.color.keyboard_digit_background_highlighted);

        // Color 0 is fully transparent, which clears the highlight on the other digit.
        digit0View.setBackgroundColor(hexByteIsDigit0 ? highlightColor : 0);
        digit1View.setBackgroundColor(hexByteIsDigit0 ? 0 : highlightColor);
    }

    private void onDigit(int digit) {
        boolean keepNumberBeingEdited = false;
        // In hex data mode, digits never go into numberBeingEdited; they build a byte directly.
        if (!decimal && editingData()) {
            keepNumberBeingEdited = true;
            if (hexByteIsDigit0) {
                hexByteDigit0Entered = digit;

                TextView digit0View = findViewById(R.id.hex_decimal_keyboard_hex_digit_0);
                digit0View.setText(hexDigitToString(digit));

                hexByteIsDigit0 = false;
                highlightDigit();
            }
            else {
                // Example: A then 5 gives (10 << 4) + 5 = 165, which is written as 0xA5.
                byteEntered((hexByteDigit0Entered << 4) + digit);
            }
        }

        if (!keepNumberBeingEdited) {
            if (!numberHasBeenChanged) {
                numberBeingEdited = 0;
            }

            numberHasBeenChanged = true;

            if (decimal) {
                long next = numberBeingEdited * 10 + digit;
                // A digit that would exceed maxValue is dropped, yet the number still counts as
                // changed. Example: with maxValue 255, 25 followed by 6 gives 256, so the 6 is
                // ignored.
                if (next <= maxValue) {
                    numberBeingEdited = next;
                    updateNumberDisplay();
                }
            }
            else {
                long next = numberBeingEdited * 16 + digit;
                if (next <= maxValue) {
                    numberBeingEdited = next;
                    updateNumberDisplay();
                }
            }
        }
    }

    private void byteEntered(int byteValue) {
        dataBeingEdited[dataOffset - dataStartOffset] = (byte) byteValue;
        // Moves forward and wraps to the first byte after the last one. Example: with start 4 and
        // 8 bytes, offset 11 moves to 4.
        dataOffset = (dataOffset + 1) == (dataStartOffset + dataBeingEdited.length) ? dataStartOffset : (dataOffset + 1);
        // Loading the next byte resets the digit state, so the next press starts a new high
        // nibble.
        setNumberBeingEdited(dataBeingEdited[dataOffset - dataStartOffset]  & 0xff);
        if (onChange != null) {
            onChange.run();
        }
    }

    private void onBackspace() {
        if (decimal) {
            if (numberHasBeenChanged) {
                numberBeingEdited /= 10;
                updateNumberDisplay();
                return;
            }
            else if (!editingData()) {
                numberBeingEdited = 0;
                numberHasBeenChanged = true;
                updateNumberDisplay();
                return;
            }
            // fall through to backup one byte
        }
        else {
            if (!editingData()) {
                if (!numberHasBeenChanged) {
                    numberBeingEdited = 0;
                }

                numberHasBeenChanged = true;

                // Drops the lowest hex digit; the mask keeps at most 28 bits.
                numberBeingEdited = (numberBeingEdited >> 4) & 0xfffffff;
                updateNumberDisplay();
                return;
            }
            else if (!hexByteIsDigit0) {
                // Discards the pending high nibble, and the redraw shows the loaded byte again.
                hexByteIsDigit0 = true;
                updateNumberDisplay();
                return;
            }
            // fall through to backup one byte
        }

        // Moves back and wraps to the last byte before the first one. Example: with start 4 and 8
        // bytes, offset 4 moves to 11.
        dataOffset = (dataOffset - 1) < dataStartOffset ? dataStartOffset + dataBeingEdited.length - 1 : dataOffset - 1;
        // Loads the previous byte and resets the edit state, as byteEntered does for the next.
        setNumberBeingEdited(dataBeingEdited[dataOffset - dataStartOffset] & 0xff);
        if (onChange != null) {
            onChange.run();
        }
    }

    private void onEnter() {
        if (editingData()) {
            // In data mode, the typed number is committed like a completed hex byte, and maxValue
            // 255 keeps it in byte range. Without data, Enter only runs onChange.
            byteEntered((int) numberBeingEdited);
        }
        else {
            if (onChange != null) {
                onChange.run();
            }
        }
    }
}
