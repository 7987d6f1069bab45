/*
 * Wraps a styled UgiButton so JavaScript can set its label, colours, text size and click and
 * long-click handlers. Every setter stores its value, and pushes it to the widget at once only
 * when a view exists; otherwise configureView applies all stored values when the view is set up.
 * The handler fields hold JavaScript function handles that the gadget owns: each is released when
 * it is replaced and again in releaseJsObject. The nested proxy class maps calls on a JavaScript
 * object to the Button associated with it.
 */
package com.elrolor.turckrfid2.gadgets;

import android.view.View;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.nordalio.api.UgiButton;
import com.nordalio.api.UgiUiUtil;

public class Button extends Gadget {
    private String text;
    private String buttonColor;
    private String buttonPressedColor;
    private int textSize = 18;
    /**
     * Declared as Object rather than V8Function because setClick and setLongClick accept any
     * value; it is cast to V8Function only when the listener fires, and null means no handler is
     * called.
     */
    private Object click;   // V8Function
    private Object longClick;   // V8Function

    @Override
    public void releaseJsObject() {
        // Both handlers are released before the superclass cleanup, so the gadget's JavaScript
        // handles are not kept after the gadget's own object is released.
        Javascript.releaseIfV8Object(click);
        Javascript.releaseIfV8Object(longClick);
        super.releaseJsObject();
    }

    @Override
    public View createView() {
        UgiButton button = UgiButton.create(gadgetContainerRelativeLayout.elrolorRfidActivity, null, 0, R.style.UgiButton);

        // The handler field is read when the click happens, not when the listener is made, so a
        // handler set after createView still takes effect.
        button.setOnClickListener(view -> {
            if (click != null)
                ElrolorRfidApp.javascript().callFunction((V8Function) click);
        });
        button.setOnLongClickListener(view -> {
            if (longClick != null)
                ElrolorRfidApp.javascript().callFunction((V8Function) longClick);
            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click for it.
            return true;
        });

        return button;
    }

    @Override
    protected void configureView() {
        super.configureView();

        // Applies every property stored so far, including ones set before the view existed;
        // without this those values would never reach the widget.
        updateText();
        updateButtonColor();
        updateButtonPressedColor();
        updateTextSize();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;

        // Before the view exists the text is only stored; configureView applies it later.
        if (view != null)
            updateText();
    }

    private void updateText()  {
        ((android.widget.Button) view).setText(ElrolorRfidApp.javascript().getLocalizedString(text));
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;

        if (view != null)
            updateButtonColor();
    }

    /**
     * A null or unparseable colour string falls back to UgiUiUtil.NULL_COLOR, the value passed to
     * parseColorString as its default.
     */
    private void updateButtonColor()  {
        ((UgiButton) view).setButtonColorOverride(ElrolorRfidUtil.parseColorString(buttonColor, UgiUiUtil.NULL_COLOR));
    }

    public String getButtonPressedColor() {
        return buttonPressedColor;
    }

    public void setButtonPressedColor(String buttonPressedColor) {
        this.buttonPressedColor = buttonPressedColor;

        if (view != null)
            updateButtonPressedColor();
    }

    private void updateButtonPressedColor()  {
        ((UgiButton) view).setButtonPressedColorOverride(ElrolorRfidUtil.parseColorString(buttonPressedColor, UgiUiUtil.NULL_COLOR));
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;

        if (view != null)
            updateTextSize();
    }

    private void updateTextSize()  {
        ((UgiButton) view).setTextSize(textSize);
    }

    public Object getClick() { return click; }

    public void setClick(Object value) {
        // The old handle is released before the new value is twinned and stored, so replacing a
        // handler does not leave the previous one held.
        Javascript.releaseIfV8Object(click);
        this.click = Javascript.twinIfV8Object(value);
    }

    public Object getLongClick() { return longClick; }

    public void setLongClick(Object value) {
        Javascript.releaseIfV8Object(longClick);
        this.longClick = Javascript.twinIfV8Object(value);
    }

    /**
     * Each method looks up the Button tied to the given JavaScript object; the cast fails with
     * ClassCastException if that object is tied to another gadget type.
     */
    public static class _elrolor_ui_Gadget_Button extends Javascript.proxy {
        private Button getButtonGadget(V8Object v8Object) {
            return (Button) Javascript.getAssociatedObject(v8Object);
        }

        public String getText(V8Object v8Object) {
            return getButtonGadget(v8Object).getText();
        }
        public void setText(V8Object v8Object, String text) {
            getButtonGadget(v8Object).setText(text);
        }

        public String getButtonColor(V8Object v8Object) {
            return getButtonGadget(v8Object).getButtonColor();
        }
        public void setButtonColor(V8Object v8Object, String buttonColor) {
            getButtonGadget(v8Object).setButtonColor(buttonColor);
        }

        public String getButtonPressedColor(V8Object v8Object) {
            return getButtonGadget(v8Object).getButtonPressedColor();
        }
        public void setButtonPressedColor(V8Object v8Object, String buttonPressedColor) {
            getButtonGadget(v8Object).setButtonPressedColor(buttonPressedColor);
        }

        public int getTextSize(V8Object v8Object) {
            return getButtonGadget(v8Object).getTextSize();
        }
        public void setTextSize(V8Object v8Object, int textSize) {
            getButtonGadget(v8Object).setTextSize(textSize);
        }

        public Object getClick(V8Object v8Object) {
            // Returns a twin of the stored handle rather than the field itself, so the handle the
            // gadget later releases is not the one handed to JavaScript.
            return Javascript.twinIfV8Object(getButtonGadget(v8Object).getClick());
        }
        public void setClick(V8Object v8Object, V8Function func) {
            getButtonGadget(v8Object).setClick(func);
        }

        public Object getLongClick(V8Object v8Object) {
            return Javascript.twinIfV8Object(getButtonGadget(v8Object).getLongClick());
        }
        public void setLongClick(V8Object v8Object, V8Function func) {
            getButtonGadget(v8Object).setLongClick(func);
        }
    }
}
