/*
 * Shows a byte table in a DataTableView that JavaScript can fill from hex strings and read back as
 * hex. The table holds an original and an edited copy of the data, a start offset and a writable
 * flag. The two decimal display flags can be set before the view exists; they are stored and
 * applied by configureView. While the view's keyboard is shown, the container is told to show only
 * this gadget and the footer view is hidden. The nested proxy class fills in defaults for optional
 * JavaScript arguments before calling setData.
 */
package com.elrolor.turckrfid2.gadgets;

import android.view.View;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.components.DataTableView;
import com.nordalio.api.Util;

import java.util.Arrays;

public class ByteGrid extends Gadget {
    /**
     * Holds the flag only until the view exists; after that the getter and setter use the view
     * directly and this field is no longer updated.
     */
    private boolean initial_displayDataInDecimal;
    private boolean initial_displayAddressInDecimal;

    @Override
    public View createView() {
        DataTableView dataTableView = new DataTableView(gadgetContainerRelativeLayout.getContext(), null);
        dataTableView.addViewToHideWhenKeyboardShown(gadgetContainerRelativeLayout.elrolorRfidActivity.getFooterView());
        // Passing this while the keyboard is shown and null when it hides switches the container
        // between showing only this grid and showing all gadgets.
        dataTableView.setOnShowHideKeyboard(show -> {
            gadgetContainerRelativeLayout.setShowOnlyOneGadget(show ? this : null);
        });
        return dataTableView;
    }

    @Override
    protected void configureView() {
        super.configureView();

        // Both display flags set before the view existed are applied here.
        DataTableView dataTableView = (DataTableView)view;
        dataTableView.setDisplayDataInDecimal(initial_displayDataInDecimal);
        dataTableView.setDisplayAddressInDecimal(initial_displayAddressInDecimal);
    }

    // Convert a hex string into a byte array
    // Then use the edited hex string if it exists, otherwise use a copy of the original byte array
    public void setData(String originalHexData, String editedHexData, int startOffset, boolean writable) {
        byte[] originalData = Util.hexStringToByteArray(originalHexData);
        // With no edited string, the edited data starts as a separate copy of the original, so
        // changes to it leave the original array unchanged; if the original is null, the edited
        // data stays null as well.
        byte[] editedData = null;
        if (null != editedHexData) {
            editedData = Util.hexStringToByteArray(editedHexData);
        } else {
            if (null != originalData) {
                editedData = Arrays.copyOf(originalData, originalData.length);
            }
        }
        ((DataTableView)view).setData(originalData, editedData, startOffset, writable);
    }

    // Return original hex string
    public String getOriginalData() {
        // Reads from the view, so this and the other data getters need the view to have been
        // created; there is no stored fallback as there is for the display flags.
        byte[] originalData = ((DataTableView)view).getOriginalData();
        return Util.byteArrayToHexString(originalData);
    }

    // Return edited hex string
    public String getEditedData() {
        byte[] editedData = ((DataTableView)view).getEditedData();
        return Util.byteArrayToHexString(editedData);
    }

    // Return start offset
    public int getStartOffset() {
        return ((DataTableView)view).getStartOffset();
    }

    // Returns true if the byte grid holds writable data
    public boolean getEditable() {
        return ((DataTableView)view).isWritable();
    }

    public boolean getDisplayDataInDecimal() {
        // Reads the view's current state once it exists, otherwise the value stored for
        // configureView.
        return view != null ? ((DataTableView)view).isDisplayDataInDecimal() : initial_displayDataInDecimal;
    }

    public void setDisplayDataInDecimal(boolean b) {
        // Once the view exists, the value goes only to the view and initial_displayDataInDecimal
        // keeps its older value.
        if (view != null)
            ((DataTableView)view).setDisplayDataInDecimal(b);
        else
            initial_displayDataInDecimal = b;
    }

    public boolean getDisplayAddressInDecimal() {
        return view != null ? ((DataTableView)view).isDisplayAddressInDecimal() : initial_displayAddressInDecimal;
    }

    public void setDisplayAddressInDecimal(boolean b) {
        if (view != null)
            ((DataTableView)view).setDisplayAddressInDecimal(b);
        else
            initial_displayAddressInDecimal = b;
    }

    public static class _elrolor_ui_Gadget_ByteGrid extends Javascript.proxy {
        private ByteGrid getByteGridGadget(V8Object v8Object) {
            return (ByteGrid) Javascript.getAssociatedObject(v8Object);
        }

        /**
         * The last three arguments are Object so JavaScript may leave them out; for example,
         * setData(obj, "0A0B") passes 0 as the start offset and false as editable, these being the
         * defaults given to getInt and getBoolean.
         */
        public void setData(V8Object v8Object, String originalHexData, Object editedHexData, Object startOffset, Object editable) {
            editedHexData = ElrolorRfidApp.javascript().getString(editedHexData);
            startOffset = ElrolorRfidApp.javascript().getInt(startOffset, 0);
            editable = ElrolorRfidApp.javascript().getBoolean(editable, false);
            // The casts rely on getString, getInt and getBoolean having replaced the raw
            // JavaScript values with a String, an int and a boolean.
            getByteGridGadget(v8Object).setData(originalHexData, (String)editedHexData, (int)startOffset, (boolean)editable);
        }

        public String getOriginalData(V8Object v8Object) {
            return getByteGridGadget(v8Object).getOriginalData();
        }

        public String getEditedData(V8Object v8Object) {
            return getByteGridGadget(v8Object).getEditedData();
        }

        public int getStartOffset(V8Object v8Object) {
            return getByteGridGadget(v8Object).getStartOffset();
        }

        public boolean getEditable(V8Object v8Object) {
            return getByteGridGadget(v8Object).getEditable();
        }

        public boolean getDisplayDataInDecimal(V8Object v8Object) {
            return getByteGridGadget(v8Object).getDisplayDataInDecimal();
        }
        public void setDisplayDataInDecimal(V8Object v8Object, boolean b) {
            getByteGridGadget(v8Object).setDisplayDataInDecimal(b);
        }

        public boolean getDisplayAddressInDecimal(V8Object v8Object) {
            return getByteGridGadget(v8Object).getDisplayAddressInDecimal();
        }
        public void setDisplayAddressInDecimal(V8Object v8Object, boolean b) {
            getByteGridGadget(v8Object).setDisplayAddressInDecimal(b);
        }
    }
}
