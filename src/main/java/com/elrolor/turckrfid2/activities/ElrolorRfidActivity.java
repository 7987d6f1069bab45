/*
 * Runs an Android activity whose page behavior lives in a JavaScript object in an embedded V8
 * runtime. onCreate ties the activity to a page object, either passed in or newly created, applies
 * title, color and footer settings, and forwards lifecycle events to same-named JS instance
 * functions (onCreate, onShow, onHide, goBack, onConnectionStateChanged). The nested proxy class
 * lets script read and write page properties by finding the activity tied to a V8 object. Shared
 * helpers cover a bottom slide-in panel, a number-entry keyboard, a reader password gate driven by
 * connection changes, location permission, email sending, and picture capture whose result arrives
 * in onActivityResult. Pending callbacks for these flows are kept in fields, so starting a new
 * flow of the same kind replaces the stored callback.
 */
package com.elrolor.turckrfid2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.components.HexDecimalKeyboardView;
import com.elrolor.turckrfid2.destination.Email;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFooterView;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Lint's warning about an activity missing from the manifest is suppressed; the class is built to
 * be extended through its protected hooks (onCreateWithJsObject, updateLayout,
 * parsePredefinedFooterObject, getPageJsWhenNonePassedIn).
 */
@SuppressLint("Registered")
public class ElrolorRfidActivity extends UgiUiActivity implements Javascript.AssociatedObjectInterface {
    /**
     * JS page object tied to this activity by associate in onCreate; it stays null when no runtime
     * exists, and then callJsFunction does nothing and title configuration is skipped.
     */
    public V8Object v8Object;

    /**
     * Part of the associated-object contract, so JS-side code can get back the page object of this
     * activity.
     */
    @Override
    public V8Object getV8Object() {
        return v8Object;
    }

    /**
     * Set through the associated-object mechanism rather than called by page code directly.
     */
    @Override
    public void setV8Object(V8Object v8Object) {
        this.v8Object = v8Object;
    }

    // titleImage is an image name
    private String titleImage;
    /**
     * Raw title value; getTitleTextToUse passes it through getLocalizedString before it is shown.
     */
    private String titleText;
    /**
     * When true the title view is hidden even if text or an image name is set.
     */
    private boolean titleViewForcedHidden = false;
    /**
     * Both title flags start from the app-wide settings when the activity is constructed; a page
     * may then override them per activity.
     */
    private boolean titleViewUseBackgroundBasedOnThemeColor = ElrolorRfidApp.app().getTitleViewUseBackgroundBasedOnThemeColor();
    private boolean titleViewHideBatteryStatusIndicator = ElrolorRfidApp.app().getTitleViewHideBatteryStatusIndicator();

    /**
     * Only read in onResume, so a change takes effect at the next resume.
     */
    private boolean touchDismissesKeyboard = false;

    /**
     * Twin of the JS right-button description owned by this activity; released when replaced and
     * in releaseJsObject.
     */
    private V8Object rightButtonObject;

    // JS string or footer object
    private static final String[] FOOTER_NAMES = {"footerLeft", "footerCenter", "footerRight"};    // keep in sync with update below
    /**
     * Each slot holds null (empty footer), a String naming a predefined footer, or a twinned
     * V8Object that this activity owns and releases.
     */
    private final Object[] footerObjects = new Object[FOOTER_NAMES.length];

    /**
     * Screen area for the hidden long-press view, used only while the title view is not visible;
     * null means the default corner square.
     */
    public Rect developmentBounds = null;
    private View developmentView;

    /**
     * Per-page color overrides as color strings; null means the app-wide color is used.
     */
    private String themeColorOverride;
    private String textColorOnThemeColorOverride;
    private String buttonColorOverride;
    private String buttonPressedColorOverride;
    private String textColorOnBackgroundOverride;

    /**
     * Run from disconnectedDialogCancelled; null means the cancel is ignored here.
     */
    private Runnable disconnectedDialogCancelledHandler;

    /**
     * Last content size in density units; starting at 0 lets the first positive measurement reach
     * updateLayout.
     */
    private float lastWidth;
    private float lastHeight;
    /**
     * Handle of the password prompt, kept so it can be hidden with hideUI when the connection
     * drops or the flow ends.
     */
    private Object requireAuthenticationAlert = null;

    /**
     * Handle of the authentication error dialog; cleared when the dialog's button runs or the flow
     * ends.
     */
    private Object requireErrorAlert = null;

    /**
     * True only while this activity is the one that started the disconnected alert, so it only
     * stops alerts it started.
     */
    private boolean requireStartedDisconnectedAlert;
    /**
     * Run once after the slide-in is removed, whether by close button, back key or
     * hideBottomSlideIn.
     */
    private Runnable slideInHideCompletion;
    /**
     * Non-null while a slide-in is shown; showBottomSlideIn refuses a second one and onKeyUp uses
     * it to catch Back.
     */
    private View slideInView;
    private LinearLayout slideInPanel;
    /**
     * Action gated by the password flow; it runs at most once and is cleared after it runs.
     */
    private Runnable requireAction;

    /**
     * Non-null marks the password flow as active; connectionStateChanged and
     * finishedRequireGrokkerPasswordAction test it.
     */
    private Runnable requireCancelAction;
    /**
     * When true, an existing reader password also triggers the prompt, not just a required
     * authentication.
     */
    private boolean requireRequirePassword;
    /**
     * Returns null when the current UI activity is of another type, so callers must check.
     */
    static public ElrolorRfidActivity getCurrentElrolorRfidActivity() {
        UgiUiActivity currentUgiUiActivity = UgiUiUtil.getCurrentUgiUiActivity();
        return currentUgiUiActivity instanceof ElrolorRfidActivity ? (ElrolorRfidActivity)currentUgiUiActivity : null;
    }

    /**
     * Hands out a twin, which the caller then owns and must release; null when no such activity is
     * current.
     */
    static public V8Object getCurrentPageV8Object() {
        ElrolorRfidActivity activity = getCurrentElrolorRfidActivity();
        return activity != null ? activity.v8Object.twin() : null;
    }

    /**
     * Releases the owned right-button and footer twins, then the interface's default release runs
     * for the associated object.
     */
    @Override
    public void releaseJsObject() {
        Javascript.releaseIfV8Object(rightButtonObject);
        for (Object o : footerObjects) {
            Javascript.releaseIfV8Object(o);
        }

        Javascript.AssociatedObjectInterface.super.releaseJsObject();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the JS object must be associated before the hook and title setup,
        // and the JS onCreate runs only after footers and colors are applied.
        super.onCreate(savedInstanceState);

        // white background for the content view
        getContentView().setBackgroundColor(Color.WHITE);

        // Turns on the base class's disconnected dialog; its cancel comes back through
        // disconnectedDialogCancelled.
        setDisplayDialogIfDisconnected(true);
        ElrolorRfidActivity activity = this;
        // Every layout change posts callUpdateLayout to the main thread with a 1 ms delay instead
        // of running it inside the layout callback.
        getContentView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Util.runOnMainThreadDelayed(1, () -> activity.callUpdateLayout());
        });

        // Data passed in is used only if it is a V8Object; anything else, or nothing, falls back
        // to a newly created page object.
        Object dataPassedIn = getDataPassedIn();
        V8Object jsObject = (dataPassedIn instanceof V8Object) ? ((V8Object)dataPassedIn) : null;
        if (jsObject == null) {
            jsObject = getPageJsWhenNonePassedIn();
        }
        associate(jsObject);

        // Forcing the current activity makes lookups inside the hook find this activity even
        // before it is reported as current; the force is cleared right after.
        UgiUiUtil.setForceCurrentUgiUiActivity(this);       // in case any function refers to UgiUiUtil.getCurrentUgiUiActivity()
        onCreateWithJsObject();
        UgiUiUtil.setForceCurrentUgiUiActivity(null);

        // Title configuration needs both a JS page object and a title view; without either the
        // title keeps the base class defaults.
        if (v8Object != null && getTitleView() != null) {
            configureTitleViewNavigation();

            getTitleView().setUseAppNameAsTitle(false);
            getTitleView().setDisplayWaveAnimationWhileScanning(true);
            getTitleView().setBatteryStatusIndicatorDisplayVersionInfoOnTouch(true);

            updateTitleViewTextAndImage();
            updateThemeColor();
            updateTextColorOnThemeColor();
            updateButtonColor();
            updateButtonPressedColor();
            updateTextColorOnBackground();
            updateTitleViewUseBackgroundBasedOnThemeColor();
            updateTitleViewHideBatteryStatusIndicator();
            updateTitleRightButton();
        }

        // The JS onCreate runs after updateUI, so script sees footers already applied; the
        // development view and first layout follow.
        updateUI();
        callJsFunction("onCreate");

        createDevelopmentView();
        callUpdateLayout();
    }

    // subclasses can override this and return the proper JS object
    protected V8Object getPageJsWhenNonePassedIn() {
        if (ElrolorRfidApp.javascript() == null || ElrolorRfidApp.javascript().getRuntime() == null)
            return null;
        return ElrolorRfidApp.javascript().newObjectOfClass("elrolor.ui.Page");
    }

    @Override
    public void onDestroy() {
        // JS handles are released before the base teardown.
        releaseJsObject();
        super.onDestroy();
    }

    @Override
    public void goBack() {
        // Back navigation is left to the page's JS goBack function; when there is no JS object
        // nothing happens.
        callJsFunction("goBack");
    }

    public String getTitleText() {
        return titleText;
    }

    /**
     * Refreshes the title only when the value really changes.
     */
    public void setTitleText(String titleText) {
        if (!Util.stringsEqual(this.titleText, titleText)) {
            this.titleText = titleText;
            updateTitleViewTextAndImage();
        }
    }

    public String getTitleImage() {
        return titleImage;
    }

    /**
     * Same change check as the title text; the image itself is loaded by name in
     * getTitleImageToUse.
     */
    public void setTitleImage(String titleImage) {
        if (!Util.stringsEqual(this.titleImage, titleImage)) {
            this.titleImage = titleImage;
            updateTitleViewTextAndImage();
        }
    }

    public boolean isTitleViewForcedHidden() {
        return titleViewForcedHidden;
    }

    /**
     * Always refreshes, even if the value is unchanged.
     */
    public void setTitleViewForcedHidden(boolean titleViewForcedHidden) {
        this.titleViewForcedHidden = titleViewForcedHidden;
        updateTitleViewTextAndImage();
    }

    public String getTitleTextToUse() {
        // The stored value is localized each time it is read, so a locale change shows up at the
        // next refresh.
        return ElrolorRfidApp.javascript().getLocalizedString(titleText);
    }

    /**
     * The image loads through the completion, which may run later; the return value only tells
     * whether an image name is set, not whether loading worked.
     */
    public boolean getTitleImageToUse(Javascript.GetImageCompletion completion) {
        ElrolorRfidApp.javascript().getImage(titleImage, 1.0, completion);
        return titleImage != null;
    }

    /**
     * Hidden when forced, or when there is neither localized text nor an image name; e.g. text
     * null with image "logo" stays visible with no title text and the image set by the callback.
     */
    public void updateTitleViewTextAndImage() {
        if (getTitleView() != null) {
            String titleTextToUse = getTitleTextToUse();
            ElrolorRfidActivity activity = this;
            boolean haveImage = getTitleImageToUse(image -> activity.getTitleView().setTitleImage(image));
            if (titleViewForcedHidden || ((titleTextToUse == null) && !haveImage)) {
                getTitleView().setVisibility(View.GONE);
            }
            else {
                getTitleView().setVisibility(View.VISIBLE);
                getTitleView().setTheTitle(titleTextToUse);
            }
        }
    }

    public String getThemeColorOverride() {
        return themeColorOverride;
    }

    public void setThemeColorOverride(String themeColorOverride) {
        this.themeColorOverride = themeColorOverride;
        updateThemeColor();
    }

    /**
     * Uses the page override when set, else the app's theme color string, and passes the base
     * theme color to parseColorString as the fallback.
     */
    private void updateThemeColor() {
        setThemeColor(ElrolorRfidUtil.parseColorString(themeColorOverride != null ? themeColorOverride : ElrolorRfidApp.app().getThemeColor(), UgiUiUtil.themeColor));
    }

    public String getTextColorOnThemeColorOverride() {
        return textColorOnThemeColorOverride;
    }

    public void setTextColorOnThemeColorOverride(String textColorOnThemeColorOverride) {
        this.textColorOnThemeColorOverride = textColorOnThemeColorOverride;
        updateTextColorOnThemeColor();
    }

    /**
     * Same override-or-app-default pattern as updateThemeColor, for text drawn on the theme color.
     */
    private void updateTextColorOnThemeColor() {
        setTextColorOnThemeColor(ElrolorRfidUtil.parseColorString(textColorOnThemeColorOverride != null ? textColorOnThemeColorOverride : ElrolorRfidApp.app().getTextColorOnThemeColor(), UgiUiUtil.textColorOnThemeColor));
    }

    public String getButtonColorOverride() {
        return buttonColorOverride;
    }

    public void setButtonColorOverride(String buttonColorOverride) {
        this.buttonColorOverride = buttonColorOverride;
        updateButtonColor();
    }

    /**
     * Same override-or-app-default pattern, for button color.
     */
    private void updateButtonColor() {
        setButtonColor(ElrolorRfidUtil.parseColorString(buttonColorOverride != null ? buttonColorOverride : ElrolorRfidApp.app().getButtonColor(), UgiUiUtil.buttonColor));
    }


    public String getButtonPressedColorOverride() {
        return buttonPressedColorOverride;
    }

    public void setButtonPressedColorOverride(String buttonPressedColorOverride) {
        this.buttonPressedColorOverride = buttonPressedColorOverride;
        updateButtonPressedColor();
    }

    /**
     * Same pattern, for the pressed-button color.
     */
    private void updateButtonPressedColor() {
        setButtonPressedColor(ElrolorRfidUtil.parseColorString(buttonPressedColorOverride != null ? buttonPressedColorOverride : ElrolorRfidApp.app().getButtonPressedColor(), UgiUiUtil.buttonPressedColor));
    }


    public String getTextColorOnBackgroundOverride() {
        return textColorOnBackgroundOverride;
    }

    public void setTextColorOnBackgroundOverride(String textColorOnBackgroundOverride) {
        this.textColorOnBackgroundOverride = textColorOnBackgroundOverride;
        updateTextColorOnBackground();
    }

    /**
     * Same pattern, for text on the page background.
     */
    private void updateTextColorOnBackground() {
        setTextColorOnBackground(ElrolorRfidUtil.parseColorString(textColorOnBackgroundOverride != null ? textColorOnBackgroundOverride : ElrolorRfidApp.app().getTextColorOnBackground(), UgiUiUtil.textColorOnBackground));
    }

    public boolean isTitleViewUseBackgroundBasedOnThemeColor() {
        return titleViewUseBackgroundBasedOnThemeColor;
    }

    public void setTitleViewUseBackgroundBasedOnThemeColor(boolean titleViewUseBackgroundBasedOnThemeColor) {
        this.titleViewUseBackgroundBasedOnThemeColor = titleViewUseBackgroundBasedOnThemeColor;
        updateTitleViewUseBackgroundBasedOnThemeColor();
    }

    /**
     * No-op without a title view; the field still keeps the value.
     */
    private void updateTitleViewUseBackgroundBasedOnThemeColor() {
        if (getTitleView() != null) {
            getTitleView().setUseBackgroundBasedOnThemeColor(titleViewUseBackgroundBasedOnThemeColor);
        }
    }

    public boolean isTitleViewHideBatteryStatusIndicator() {
        return titleViewHideBatteryStatusIndicator;
    }

    public void setTitleViewHideBatteryStatusIndicator(boolean titleViewHideBatteryStatusIndicator) {
        this.titleViewHideBatteryStatusIndicator = titleViewHideBatteryStatusIndicator;
        updateTitleViewHideBatteryStatusIndicator();
    }

    /**
     * No-op without a title view, like the other title setters.
     */
    private void updateTitleViewHideBatteryStatusIndicator() {
        if (getTitleView() != null) {
            getTitleView().setHideBatteryStatusIndicator(titleViewHideBatteryStatusIndicator);
        }
    }

    public V8Object getTitleRightButton() {
        return rightButtonObject;
    }

    /**
     * The old twin is released before the new one is stored, and the twin gives this activity its
     * own handle separate from the caller's.
     */
    public void setTitleRightButton(V8Object rightButtonObject) {
        Javascript.releaseIfV8Object(this.rightButtonObject);
        this.rightButtonObject = (V8Object) Javascript.twinIfV8Object(rightButtonObject);
        updateTitleRightButton();
    }

    /**
     * Loads the button image named by the object's "image" property, then installs it with "color"
     * and "highlightColor" read from the object, black when missing.
     */
    private void updateTitleRightButton() {
        if (getTitleView() != null) {
            if (rightButtonObject != null) {
                ElrolorRfidActivity activity = this;
                ElrolorRfidApp.javascript().getImage(rightButtonObject.get("image"), 1, (image)-> {
                    activity.getTitleView().setRightButton(image, ElrolorRfidApp.javascript().getColor(activity.rightButtonObject, "color", Color.BLACK), null, ElrolorRfidApp.javascript().getColor(activity.rightButtonObject, "highlightColor", Color.BLACK), () -> {
                        // The click function is looked up when the button is pressed, so a later
                        // change to the object's "click" property takes effect; the handle is
                        // released after each call.
                        V8Function f = ElrolorRfidApp.javascript().getFunction(activity.rightButtonObject.get("click"), false);
                        if (f != null) {
                            ElrolorRfidApp.javascript().callFunction(f);
                            f.release();
                        }
                    });
                });
            }
            else {
                // pass null as an image to show nothing
                getTitleView().setRightButton(null, UgiUiUtil.NULL_COLOR, null, UgiUiUtil.NULL_COLOR, null);
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus the
     * call does nothing.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The request is posted to the main thread with a 1 ms delay rather than made at once.
     */
    public void showKeyboard(View view) {
        ElrolorRfidActivity activity = this;
        Util.runOnMainThreadDelayed(1, ()-> {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        });
    }

    public boolean isTouchDismissesKeyboard() {
        return touchDismissesKeyboard;
    }

    public void setTouchDismissesKeyboard(boolean touchDismissesKeyboard) {
        this.touchDismissesKeyboard = touchDismissesKeyboard;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Touch listeners return false so touches still reach the views; list views get their own
        // listener because touches they consume do not reach the content view's listener. Lists
        // added after this resume get none.
        if (isTouchDismissesKeyboard()) {
            ElrolorRfidActivity activity = this;
            getContentView().setOnTouchListener((v, event) -> {
                activity.dismissKeyboard();
                return false;
            });

            UgiUiUtil.traverseSubviews(getContentView(), (view) -> {
                if (view instanceof ListView) {
                    ((ListView)view).setOnTouchListener((lv, event) -> {
                        activity.dismissKeyboard();
                        return false;
                    });
                }
                return null;
            });
        }

        // Runs after the base resume so the page is visible when script sees onShow.
        callJsFunction("onShow");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Script is told after the base pause has run.
        callJsFunction("onHide");
    }

    /**
     * Hook run after the JS object is associated and while this activity is forced current; the
     * base does nothing.
     */
    protected void onCreateWithJsObject() {
    }

    /**
     * Sizes are pixels divided by display density. Example: density 2 and a 720x1100 px view give
     * 360x550; with a 640-unit display, 640-550=90 is not over 100, so no keyboard, and 550 is not
     * under 450, so not compact.
     */
    protected void callUpdateLayout() {
        View v = getContentView();

        float width = (v.getRight() - v.getLeft()) / UgiUiUtil.getDisplayDensity();
        float height = (v.getBottom() - v.getTop()) / UgiUiUtil.getDisplayDensity();

        if ((width > 0) && (height > 0)) {
            // The keyboard flag is refreshed on every call, but updateLayout runs only when the
            // size changed.
            keyboardDisplayed = ((UgiUiUtil.getDisplayHeightUnits() - height) > 100);                       // assume that a keyboard is 100 units or higher
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                updateLayout(width, height, keyboardDisplayed, height < 450);              // adjust for vertical & horizontal compact
            }
        }

        // The development view is repositioned on every call, including when the size is zero.
        updateDevelopmentView();
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void updateLayout(float width, float height, boolean keyboardDisplayed, boolean compact) {
    }

    /**
     * Set only by callUpdateLayout; false until a positive size has been measured.
     */
    private boolean keyboardDisplayed;
    public boolean isKeyboardDisplayed() {
        return keyboardDisplayed;
    }

    /**
     * Base behavior only refreshes the footer; subclasses may extend it.
     */
    protected void updateUI() {
        updateFooter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the app refresh its language-dependent state when the locale changes while this
        // activity is alive.
        ElrolorRfidApp.app().updateIfLocaleChanged();
    }

    public void setDisconnectedDialogCancelledHandler(Runnable disconnectedDialogCancelledHandler) {
        this.disconnectedDialogCancelledHandler = disconnectedDialogCancelledHandler;
    }

    @Override
    public void disconnectedDialogCancelled() {
        if (disconnectedDialogCancelledHandler != null) {
            disconnectedDialogCancelledHandler.run();
        }
    }

    /**
     * Callers pass 0, 1 or 2, matching FOOTER_NAMES.
     */
    private Object getFooterOne(int n) {
        return footerObjects[n];
    }

    /**
     * Releases the old value if it was a V8Object, stores a twin of a new V8Object (other values
     * as they are), then redraws that one slot.
     */
    private void setFooterOne(int n, Object footerObject) {
        Javascript.releaseIfV8Object(footerObjects[n]);
        footerObjects[n] = Javascript.twinIfV8Object(footerObject);
        updateFooterOne(n);
    }

    protected void updateFooter() {
        // Loops over every footer slot so the whole footer matches footerObjects.
        for (int n = 0; n < FOOTER_NAMES.length; n++) {
            updateFooterOne(n);
        }
    }

    /**
     * Text and handler travel in one-element arrays so parsePredefinedFooterObject can fill them;
     * a null slot leaves both null and clears that footer position.
     */
    private void updateFooterOne(int n) {
        UgiFooterView footerView = getFooterView();
        if (footerView == null) {
            return;
        }

        Object object = footerObjects[n];
        String[] text = new String[1];
        Runnable[] handler = new Runnable[1];

        if (object != null) {
            if (object instanceof String) {
                parsePredefinedFooterObject((String)object, text, handler);
            }
            else if (object instanceof V8Object) {
                V8Object objectV8 = (V8Object)object;
                // An undefined V8 value also leaves the slot blank.
                if (!objectV8.isUndefined()) {
                    text[0] = ElrolorRfidApp.javascript().getLocalizedString(objectV8.get("text"));
                    if (text[0] == null) {
                        // Missing text is reported as a JS error, but the click handler is still
                        // installed with null text.
                        ElrolorRfidApp.javascript().handleJsError("footer has no text");
                    }
                    ElrolorRfidActivity activity = this;
                    handler[0] = () -> activity.callHandler(n);
                }
            }
            else {
                // An unsupported type is reported and the footer view is left unchanged for this
                // slot.
                ElrolorRfidApp.javascript().handleJsError("illegal footer type: " + object.getClass().getName());
                return;
            }
        }

        switch (n) {
        case 0:
            footerView.setLeft(text[0], handler[0]);
            break;
        case 1:
            footerView.setCenter(text[0], handler[0]);
            break;
        case 2:
            footerView.setRight(text[0], handler[0]);
            break;
        }
    }

    /**
     * Reads the slot when clicked, so it calls the object stored at that moment.
     */
    private void callHandler(int n) {
        V8Object footer = (V8Object)footerObjects[n];
        ElrolorRfidApp.javascript().callInstanceFunction(footer, "click", true);
    }

    // subclasses can handle predefined footer names
    protected void parsePredefinedFooterObject(String predefined, String[] text, Runnable[] handler) {
        ElrolorRfidApp.javascript().handleJsError("unknown footer type: " + predefined);
    }

    /**
     * Adds an empty clickable view after the existing content children, so it sits above them in
     * its area; a long press on it or on the title view opens the developer dialog.
     */
    private void createDevelopmentView() {
        developmentView = new View(this);
        ((ViewGroup)getContentView()).addView(developmentView);
        developmentView.setClickable(true);

        ElrolorRfidActivity activity = this;
        developmentView.setOnLongClickListener((v) -> {
            activity.developmentTouch();
            return true;
        });

        if (getTitleView() != null) {
            getTitleView().setOnLongClickListener((v) -> {
                activity.developmentTouch();
                return true;
            });
        }
    }

    protected void updateDevelopmentView() {
        // if we have a title view, let it handle the click
        if ((getTitleView() != null) && (getTitleView().getVisibility() == View.VISIBLE)) {
            developmentView.setX(0);
            developmentView.setY(0);
            developmentView.setRight(0);
            developmentView.setBottom(0);
        }
        else {
            // The view covers developmentBounds: placed at their left and top, with their width
            // and height.
            if (developmentBounds != null) {
                developmentView.setX(developmentBounds.left);
                developmentView.setY(developmentBounds.top);
                developmentView.setRight(developmentBounds.width());
                developmentView.setBottom(developmentBounds.height());
            }
            else {
                // Default is a 50 dp square in the bottom-right corner; e.g. at density 2 it is
                // 100 px, so a 400x700 px content view puts it at x=300, y=600.
                int defaultDevelopmentSize = (int) UgiUiUtil.dpToPx(50);
                developmentView.setX(getContentView().getWidth() - defaultDevelopmentSize);
                developmentView.setY(getContentView().getHeight() - defaultDevelopmentSize);
                developmentView.setRight(defaultDevelopmentSize);
                developmentView.setBottom(defaultDevelopmentSize);
            }
        }
    }

    /**
     * Opens the dialog only on the task's root activity, and only in developer mode or when a
     * non-default script is loaded.
     */
    protected void developmentTouch() {
        if (isTaskRoot() && (ElrolorRfidApp.settings().developerMode || !ElrolorRfidApp.javascript().isDefaultApp())) {
            UgiUiUtil.showOkNeutralCancel(this,
                    getString(R.string.DeveloperMode),
                    getString(R.string.DeveloperModeReloadJavascript),
                    getString(R.string.JavascriptReloadApp),
                    ElrolorRfidApp.settings().jsFilePath != null ? getString(R.string.JavascriptResetToDefault) : null,
                    "",
                    () -> {
                            ElrolorRfidApp.javascript().reloadJavascript();
                        },
                    () -> {
                            ElrolorRfidApp.settings().jsFilePath = null;
                            ElrolorRfidApp.settings().save();
                            ElrolorRfidApp.javascript().reloadJavascript();
                        },
                    null);
        }
    }

    /**
     * Does nothing without a JS object; while the function runs this activity is forced current,
     * and the force is cleared afterwards.
     */
    protected void callJsFunction(String name, Object... parameters) {
        if (v8Object != null) {
            UgiUiUtil.setForceCurrentUgiUiActivity(this);       // in case any function refers to UgiUiUtil.getCurrentUgiUiActivity()
            ElrolorRfidApp.javascript().callInstanceFunction(v8Object, name, true, parameters);
            UgiUiUtil.setForceCurrentUgiUiActivity(null);
        }
    }

    public View getContentView() {
        // Content is the standard android.R.id.content container, not the layout a subclass set.
        return findViewById(android.R.id.content);
    }

    public View getSlideInView() {
        return slideInView;
    }

    /**
     * Needs the content's first child to be a LinearLayout; the panel is appended as its last
     * child, so it shows below the existing content. While one slide-in is shown a second call is
     * ignored and its completion never runs.
     */
    public void showBottomSlideIn(View slideInView, String title, boolean showCloseButton, Runnable completion) {
        if (this.slideInView == null) {		// don't mess with a currently active slide in
            View contentView = getContentView();
            if ((contentView instanceof ViewGroup) && ((ViewGroup)contentView).getChildCount() > 0) {
                View parentView = ((ViewGroup)contentView).getChildAt(0);
                if ((parentView != null) && (parentView instanceof LinearLayout)) {
                    this.slideInView = slideInView;
                    slideInHideCompletion = completion;
                    // Inflated without attaching so it can be filled before it is added.
                    slideInPanel = ((LinearLayout)LayoutInflater.from(this).inflate(R.layout.slide_in_panel, (LinearLayout)parentView, false));
                    slideInPanel.findViewById(R.id.slide_in_panel_divider).setBackgroundColor(getThemeColor());
                    updateSlideInTitleAndCloseButton(title, showCloseButton);
                    LinearLayout container = (LinearLayout) slideInPanel.findViewById(R.id.slide_in_panel_container);
                    container.addView(this.slideInView, 0);
                    ((LinearLayout)parentView).addView(slideInPanel);
                    return;
                }
            }

            // Failure is only logged together with the view tree; no completion is stored or run.
            Ugi.log("ERROR: showBottomSlideIn: can't find parent");
            UgiUiUtil.logViewTree(getContentView());
        }
    }

    public void updateSlideInTitle(String title) {
        if (slideInView != null) {
            // The close button's current visibility is kept, so only the title changes.
            updateSlideInTitleAndCloseButton(title, ((ImageButton) slideInPanel.findViewById(R.id.slide_in_panel_close_button)).getVisibility() == View.VISIBLE);
        }
    }

    private void updateSlideInTitleAndCloseButton(String title, boolean showCloseButton) {
        TextView titleView = (TextView) slideInPanel.findViewById(R.id.slide_in_panel_title);
        ImageButton closeButton = (ImageButton) slideInPanel.findViewById(R.id.slide_in_panel_close_button);

        // A null title hides the title text, and the whole title row too when there is no close
        // button.
        if (title == null) {
            if (!showCloseButton) {
                slideInPanel.findViewById(R.id.slide_in_panel_title_row).setVisibility(View.GONE);
            }
            titleView.setVisibility(View.GONE);
        }
        else {
            titleView.setText(title);
        }

        if (showCloseButton) {
            ElrolorRfidActivity activity = this;
            closeButton.setOnClickListener((v) -> {
                activity.hideBottomSlideIn();
            });
        }
        else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fields are cleared before the completion runs, so the completion may open a new slide-in.
     */
    public void hideBottomSlideIn() {
        if (slideInView != null) {
            ((LinearLayout)slideInPanel.getParent()).removeView(slideInPanel);
            slideInPanel = null;
            slideInView = null;

            if (slideInHideCompletion != null) {
                Runnable completion = slideInHideCompletion;
                slideInHideCompletion = null;
                completion.run();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes an open slide-in and is consumed; otherwise the base handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (slideInView != null)) {
            hideBottomSlideIn();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * isValid is asked after each edit; numberEntered or cancelled ends the entry.
     */
    interface EditNumberHandler {
        boolean isValid(long number);
        void numberEntered(long number);
        void cancelled();
    }

    /**
     * The keyboard is set up with label, mode, start value and maximum before it is put in a
     * custom alert.
     */
    public void editNumber(String title, String label, long startNumber, long maxValue, boolean decimal, EditNumberHandler handler) {
        HexDecimalKeyboardView keyboardView = new HexDecimalKeyboardView(this, null);
        keyboardView.setTitle(label);
        keyboardView.setDecimal(decimal);       // center text and such for decimal
        keyboardView.setNumberBeingEdited(startNumber);
        keyboardView.setMaxValue(maxValue);

        // One-element array lets the change listener hide the alert that is only created after the
        // listener.
        Object[] alertArr = new Object[1];

        keyboardView.setOnChange(()-> {
            // anytime it changes, see if we can dismiss ourselves
            long number = keyboardView.getNumberBeingEdited();
            // The first valid value closes the dialog and is reported right away, so the user
            // never presses an OK button.
            if (handler.isValid(number)) {

                // don't let anyone ask if its valid anymore since we're about to exit
                UgiUiUtil.hideUI(alertArr[0]);

                handler.numberEntered(number);
            }
        });

        // Dismissing the alert goes to the handler's cancelled method.
        alertArr[0] = UgiUiUtil.showCustomAlert(this, title, keyboardView, true, true, handler::cancelled);
    }

    public interface RequestLocationPermissionCompletion {
        void exec(boolean result);
    }
    /**
     * Only one location request can be pending; a new request replaces the stored completion.
     */
    private RequestLocationPermissionCompletion requestLocationPermissionCompletion;

    /**
     * Stores the gated action and its cancel action, then runs the connection check at once, so if
     * connected and no password is needed the action runs before this returns.
     */
    public void requireGrokkerPassword(Runnable requireAction, Runnable requireCancelAction, boolean requirePassword) {
        this.requireAction = requireAction;
        this.requireCancelAction = requireCancelAction;
        this.requireRequirePassword = requirePassword;

        connectionStateChanged();
    }

    public void finishedRequireGrokkerPasswordAction() {
        // Acts only while the flow is active; it clears both actions, hides any prompt or error
        // and stops a disconnected alert this activity started.
        if (requireCancelAction != null) {
            requireAction = null;
            requireCancelAction = null;

            removeAuthenticationAlert();
            removeErrorAlert();

            if (requireStartedDisconnectedAlert) {
                UgiUiUtil.stopDisconnectedAlert();
            }
        }
    }

    /**
     * Cleared after running, so a repeated check cannot run the action twice.
     */
    private void executeRequireActionIfNeeded() {
        if (requireAction != null) {
            requireAction.run();
            requireAction = null;
        }
    }

    private void cancelRequireAction() {
        // The cancel action runs only when requireAction is already null; the flow is ended in
        // every case.
        if ((requireCancelAction != null) && (requireAction == null)) {
            requireCancelAction.run();
        }
        finishedRequireGrokkerPasswordAction();
    }

    /**
     * Safe to call when no prompt is shown; the handle is cleared so the prompt is not hidden
     * twice.
     */
    private void removeAuthenticationAlert() {
        if (requireAuthenticationAlert != null) {
            UgiUiUtil.hideUI(requireAuthenticationAlert);
            requireAuthenticationAlert = null;
        }
    }

    private void removeErrorAlert() {
        if (requireErrorAlert != null) {
            UgiUiUtil.hideUI(requireErrorAlert);
            requireErrorAlert = null;
        }
    }

    @Override
    public void connectionStateChanged() {
        super.connectionStateChanged();

        // While connected the HF setting is turned off if the reader has no HF reader, and an
        // active flow continues.
        if (Ugi.getSingleton().isConnected()) {
            if (!Ugi.getSingleton().getHasHfReader()) {
                ElrolorRfidApp.settings().hf = false;
            }
            if (requireCancelAction != null) {
                if (requireStartedDisconnectedAlert) {
                    UgiUiUtil.stopDisconnectedAlert();
                }
                // Prompts when a password is wanted and exists, or when the reader requires
                // authentication; otherwise the action runs at once.
                if ((requireRequirePassword && Ugi.getSingleton().grokkerPasswordExists()) || Ugi.getSingleton().isGrokkerAuthenticationRequired()) {
                    removeErrorAlert();
                    ElrolorRfidActivity activity = this;
                    // The prompt's OK accepts only non-empty text, and cancelling it cancels the
                    // flow.
                    requireAuthenticationAlert = UgiUiUtil.showTextInput(this, getString(R.string.SettingsPageGrokkerPassword), getString(R.string.SettingsPageAuthenticateGrokkerBody), "", null, InputType.TYPE_CLASS_TEXT, null, false,
                            (enteredPassword, ignoreCheckBox) -> {
                                activity.requireAuthenticationAlert = null;
                                UgiUiUtil.showWaiting(activity, activity.getString(R.string.SettingsPageAuthenticateWaiting));
                                Ugi.getSingleton().authenticateGrokker(enteredPassword, returnValue -> {
                                    UgiUiUtil.hideWaiting();
                                    // On success the gated action runs; any other result shows an
                                    // error whose button calls connectionStateChanged again, which
                                    // prompts anew.
                                    if (returnValue == Ugi.GrokkerPasswordReturnValues.SUCCESS)
                                        activity.executeRequireActionIfNeeded();
                                    else {
                                        // A wrong password gets its own message; other results are
                                        // formatted into the generic failure text.
                                        String errorMessage = returnValue == Ugi.GrokkerPasswordReturnValues.WRONG_PASSWORD ? activity.getString(R.string.SettingsPageAuthenticateIncorrect) : String.format(activity.getString(R.string.ReadWritePageFailedAlertBody), returnValue);
                                        activity.requireErrorAlert = UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsPageGrokkerPassword), errorMessage, "", () -> {
                                            activity.requireErrorAlert = null;
                                            // try again...
                                            activity.connectionStateChanged();
                                        });
                                    }
                                });
                            }, () -> {
                                activity.cancelRequireAction();
                            }, (text) -> text.length() > 0);
                }
                else {
                    executeRequireActionIfNeeded();
                }
            }
        }
        else {
            // While disconnected with an active flow, a disconnected alert is started unless one
            // is already showing; cancelling it cancels the flow.
            if ((requireCancelAction != null) && !UgiUiUtil.isDisconnectedAlertActive()) {
                requireStartedDisconnectedAlert = true;
                ElrolorRfidActivity activity = this;
                UgiUiUtil.startDisconnectedAlert(this, () -> {
                    activity.requireStartedDisconnectedAlert = false;
                    activity.cancelRequireAction();
                });
            }
            // Prompts and errors are removed on disconnect since they need a connected reader.
            removeAuthenticationAlert();
            removeErrorAlert();
        }

        // Script is told the new connection state after all native handling.
        callJsFunction("onConnectionStateChanged", Ugi.getSingleton().isConnected());
    }

    public void requestLocationPermission(RequestLocationPermissionCompletion requestLocationPermissionCompletion) {
        // Before Android M or when already granted, the completion runs at once with true;
        // otherwise it waits for onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            this.requestLocationPermissionCompletion = requestLocationPermissionCompletion;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4660);
        }
        else {
            requestLocationPermissionCompletion.exec(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only answers requests made with the code used in requestLocationPermission; empty
        // results, as when the request is interrupted, count as denied.
        if (requestCode == 4660) {
            if (requestLocationPermissionCompletion != null) {
                requestLocationPermissionCompletion.exec((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                requestLocationPermissionCompletion = null;
            }
        }
    }

    /**
     * Only non-null values go into the map, so the web page sees just the given keys; the returned
     * data is ignored and the completion runs after the page returns.
     */
    public void showUrlOrHtmlPage(String url, String html, Runnable completion) {
        Map<String, Object> dataPassedIn = new HashMap<>();
        if (url != null) {
            dataPassedIn.put("url", url);
        }

        if (html != null) {
            dataPassedIn.put("html", html);
        }

        startActivityWithTransition(ResponseWebViewActivity.class, dataPassedIn, dataReturned -> {
            if (completion != null) {
                completion.run();
            }
        });
    }

    /**
     * First makes sure an address is stored, then asks for notes only if the caller allows it and
     * the notes setting is on.
     */
    public void sendDataViaEmail(String subject, String body, boolean maybePromptForNotes) {
        ElrolorRfidActivity activity = this;
        promptForSettingsEmailAddress(true, false, () -> {
            if (maybePromptForNotes && ElrolorRfidApp.settings().sendDataEmailNotes) {
                UgiUiUtil.showTextInput(activity,
                        activity.getString(R.string.EmailGetAddressAlertTitle),
                        String.format(activity.getString(R.string.EmailNotesPrompt), ElrolorRfidApp.settings().sendDataEmailAddress),
                        activity.getString(R.string.EmailSend),
                        null,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                        null,
                        false,
                        (notes, checked)-> activity.sendDataViaEmailWithNotes(subject, body, notes),
                        null,
                        null);
            }
            else {
                activity.sendDataViaEmailWithNotes(subject, body, null);
            }
        });
    }

    /**
     * Non-empty notes come first with a blank line; e.g. notes "Dock 3" and body "A,B" give "Dock
     * 3\n\nA,B". Errors are shown in a dialog, success as a toast.
     */
    private void sendDataViaEmailWithNotes(String subject, String body, String notes) {
        String emailBody = ((notes != null) && (notes.length() > 0)) ? (notes + "\n\n" + body) : body;
        UgiUiUtil.showWaiting(this, getString(R.string.EmailWaitingSending));
        ElrolorRfidActivity activity = this;
        sendEmailToSettingsRecipient(subject, emailBody, (error) -> {
            UgiUiUtil.hideWaiting();
            if (error != null) {
                UgiUiUtil.showOk(activity, activity.getString(R.string.EmailGetAddressAlertTitle), error);
            }
            else {
                UgiUiUtil.showToast(activity, activity.getString(R.string.EmailGetAddressAlertTitle), activity.getString(R.string.ReadWritePageAlertBodySuccessful));
            }
        });
    }

    /**
     * Prompts when ask is false or no address is stored; with ask true and an address already
     * stored it continues without prompting.
     */
    public void promptForSettingsEmailAddress(boolean ask, boolean allowSkipping, Runnable completion) {
        if (!ask || (ElrolorRfidApp.settings().sendDataEmailAddress == null)) {
            promptForEmailAddressWithUserInput(completion, ElrolorRfidApp.settings().sendDataEmailAddress, ElrolorRfidApp.settings().sendDataEmailNotes, allowSkipping);
        }
        else {
            completion.run();
        }
    }

    /**
     * Saves the address and notes flag only after checking them; invalid input offers a retry that
     * reopens the prompt with the typed text.
     */
    private void promptForEmailAddressWithUserInput(Runnable completion, String existingEmailAddress, boolean includeNotes, boolean allowSkipping) {
        ElrolorRfidActivity activity = this;
        UgiUiUtil.showTextInput(this,
                getString(R.string.EmailGetAddressAlertTitle),
                "@left@" + getString(R.string.EmailGetAddressEnterAddress),
                "",
                existingEmailAddress,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                getString(R.string.SettingsEmailPromptForNote),
                includeNotes,
                (emailAddress, notes)-> {
                    // An empty address is allowed and clears the stored one; any other text must
                    // parse into recipients, a null result meaning invalid.
                    emailAddress = emailAddress.trim();
                    String[] recipients = Email.recipientsFromUserInput(emailAddress);
                    if ((emailAddress.length() == 0) || (recipients != null)) {
                        ElrolorRfidApp.settings().sendDataEmailAddress = emailAddress.length() > 0 ? emailAddress : null;
                        ElrolorRfidApp.settings().sendDataEmailNotes = notes;
                        ElrolorRfidApp.settings().save();
                        completion.run();
                    }
                    else {
                        String emailAddressFinal = emailAddress;
                        UgiUiUtil.showOkCancel(activity, activity.getString(R.string.EmailGetAddressAlertTitle), activity.getString(R.string.EmailInvalidAddress), activity.getString(R.string.Retry), "", () -> {
                            activity.promptForEmailAddressWithUserInput(completion, emailAddressFinal, notes, allowSkipping);
                        }, null);
                    }
                },
                null,
                (text)-> allowSkipping || (text.trim().length() > 0));
    }

    /**
     * Sends to the address stored in settings, which may be null if the user skipped.
     */
    public void sendEmailToSettingsRecipient(String subject, String body, Email.SendEmailCompletion completion) {
        Email.sendEmail(ElrolorRfidApp.settings().sendDataEmailAddress, subject, body, completion);
    }

    /**
     * Target size, destination and completion are kept in fields because the result arrives later
     * in onActivityResult.
     */
    private int takeOrChooseScaleWidth;
    private int takeOrChooseScaleHeight;
    private TakeOrChoosePictureCompletion takeOrChooseCompletion;
    public interface TakeOrChoosePictureCompletion {
        void exec(boolean result);
    }

    /**
     * The two request codes tell camera results from chooser results in onActivityResult.
     */
    private static final int PHOTO_REQUEST_CODE = 1989;
    private static final int CHOOSE_REQUEST_CODE = 1966;
    private Uri takeImageUri;
    private File takeImageFile;
    private File takeOrChooseDestFile;

    /**
     * The target, scale and completion are kept in fields because the result arrives later in
     * onActivityResult. On an IOException the error is logged, no camera activity is started and
     * the completion is told of the failure.
     */
    public void takePicture(File destFile, int newWidth, int newHeight, TakeOrChoosePictureCompletion completion) {
        takeOrChooseDestFile = destFile;
        takeOrChooseScaleWidth = newWidth;
        takeOrChooseScaleHeight = newHeight;
        takeOrChooseCompletion = completion;

        try {
            // A temporary file is created to get a unique name in the app's pictures folder.
            File file = File.createTempFile("pic", ".jpg", ElrolorRfidApp.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            file.delete();  // need file to not exist
            takeImageFile = file;
            // The content URI is built with FileProvider; the authority string must match the
            // provider declared for the app.
            takeImageUri = FileProvider.getUriForFile(this, "com.elrolor.turckrfid", file);
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the photo to this URI, so the result intent carries no data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, takeImageUri);
            startActivityForResult(intent, PHOTO_REQUEST_CODE);
        }
        catch(IOException e) {
            Ugi.log("Unable to create a temporary file for the photo", e);
            takeOrChooseWithFile(null, false);
        }
    }

    /**
     * Asks for any openable local image through a chooser titled with the given title.
     */
    public void choosePicture(String title, File destFile, int newWidth, int newHeight, TakeOrChoosePictureCompletion completion) {
        takeOrChooseDestFile = destFile;
        takeOrChooseScaleWidth = newWidth;
        takeOrChooseScaleHeight = newHeight;
        takeOrChooseCompletion = completion;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, title), CHOOSE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri = null;

        if (requestCode == CHOOSE_REQUEST_CODE) {
            // A cancelled or empty chooser result leaves the URI null, which reports failure.
            if ((resultCode == RESULT_OK) && (data != null)) {
                uri = data.getData();
            }
            // Chosen images pass true for queryRealPath; camera photos pass false.
            takeOrChooseWithFile(uri, true);
        }
        else if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uri = takeImageUri;
            }
            takeOrChooseWithFile(uri, false);

            // don't need the image file (none is known after the activity was recreated)
            if (takeImageFile != null) {
                takeImageFile.delete();
            }
            takeImageUri = null;
        }
    }

    /**
     * Copies and scales the image into the destination file; a null URI or IOException reports
     * false.
     */
    private void takeOrChooseWithFile(Uri uri, boolean queryRealPath) {
        boolean success = uri != null;
        if (success) {
            try {
                ElrolorRfidUtil.saveImageUriToFile(this, uri, takeOrChooseScaleWidth, takeOrChooseScaleHeight, takeOrChooseDestFile, queryRealPath);
            }
            catch (IOException e) {
                Ugi.log("saving bitmap", e);
                success = false;
            }
        }
        // The destination is cleared before the completion runs, so a new request can start from
        // inside it.
        takeOrChooseDestFile = null;

        ElrolorRfidActivity activity = this;
        boolean successFinal = success;
        // report the result on the main thread after a short delay
        Util.runOnMainThreadDelayed(1, () -> {
            // The completion is cleared after it runs, so a stray later result cannot call it
            // twice.
            activity.takeOrChooseCompletion.exec(successFinal);
            activity.takeOrChooseCompletion = null;
        });
    }

    /**
     * Proxy methods called from script; each finds the activity tied to the given page object and
     * forwards to it.
     */
    static public class _elrolor_ui_Page extends Javascript.proxy {
        static public ElrolorRfidActivity getElrolorRfidActivity(V8Object v8Object) {
            return (ElrolorRfidActivity)Javascript.getAssociatedObject(v8Object);
        }

        public String getTitleText(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getTitleText();
        }

        public void setTitleText(V8Object v8Object, String text) {
            getElrolorRfidActivity(v8Object).setTitleText(text);
        }

        public String getTitleImage(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getTitleImage();
        }

        public void setTitleImage(V8Object v8Object, String name) {
            getElrolorRfidActivity(v8Object).setTitleImage(name);
        }

        public boolean getTitleViewUseBackgroundBasedOnThemeColor(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).isTitleViewUseBackgroundBasedOnThemeColor();
        }

        public void setTitleViewUseBackgroundBasedOnThemeColor(V8Object v8Object, boolean enable) {
            getElrolorRfidActivity(v8Object).setTitleViewUseBackgroundBasedOnThemeColor(enable);
        }

        public boolean getTitleViewHideBatteryStatusIndicator(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).isTitleViewHideBatteryStatusIndicator();
        }

        public void setTitleViewHideBatteryStatusIndicator(V8Object v8Object, boolean enable) {
            getElrolorRfidActivity(v8Object).setTitleViewHideBatteryStatusIndicator(enable);
        }

        public V8Object getTitleRightButton(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getTitleRightButton();
        }

        public void setTitleRightButton(V8Object v8Object, V8Object rightButton) {
            getElrolorRfidActivity(v8Object).setTitleRightButton(rightButton);
        }

        public String getThemeColor(V8Object v8Object) {
            // Color getters return only the page override, so script reads null while the app
            // default is in use.
            return getElrolorRfidActivity(v8Object).getThemeColorOverride();
        }

        public void setThemeColor(V8Object v8Object, String themeColor) {
            getElrolorRfidActivity(v8Object).setThemeColorOverride(themeColor);
        }

        public String getTextColorOnThemeColor(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getTextColorOnThemeColorOverride();
        }

        public void setTextColorOnThemeColor(V8Object v8Object, String textColorOnThemeColor) {
            getElrolorRfidActivity(v8Object).setTextColorOnThemeColorOverride(textColorOnThemeColor);
        }

        public String getButtonColor(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getButtonColorOverride();
        }

        public void setButtonColor(V8Object v8Object, String buttonColor) {
            getElrolorRfidActivity(v8Object).setButtonColorOverride(buttonColor);
        }

        public String getButtonPressedColor(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getButtonPressedColorOverride();
        }

        public void setButtonPressedColor(V8Object v8Object, String buttonPressedColor) {
            getElrolorRfidActivity(v8Object).setButtonPressedColorOverride(buttonPressedColor);
        }

        public String getTextColorOnBackground(V8Object v8Object) {
            return getElrolorRfidActivity(v8Object).getTextColorOnBackgroundOverride();
        }

        public void setTextColorOnBackground(V8Object v8Object, String textColorOnBackground) {
            getElrolorRfidActivity(v8Object).setTextColorOnBackgroundOverride(textColorOnBackground);
        }

        public void finish(V8Object v8Object) {
            // Finishes the activity with no returned data.
            getElrolorRfidActivity(v8Object).finish(null);
        }

        public void goBack(V8Object v8Object, Object dataReturned) {
            // Returned V8 data is twinned so it can outlive the script call.
            getElrolorRfidActivity(v8Object).goBackWithData(Javascript.twinIfV8Object(dataReturned));
        }

        public Object getFooterLeft(V8Object v8Object) {
            // Footer getters return a twin of a stored V8Object, which the script side then owns.
            return Javascript.twinIfV8Object(getElrolorRfidActivity(v8Object).getFooterOne(0));
        }

        public void setFooterLeft(V8Object v8Object, Object footer) {
            getElrolorRfidActivity(v8Object).setFooterOne(0, footer);
        }

        public Object getFooterCenter(V8Object v8Object) {
            return Javascript.twinIfV8Object(getElrolorRfidActivity(v8Object).getFooterOne(1));
        }

        public void setFooterCenter(V8Object v8Object, Object footer) {
            getElrolorRfidActivity(v8Object).setFooterOne(1, footer);
        }

        public Object getFooterRight(V8Object v8Object) {
            return Javascript.twinIfV8Object(getElrolorRfidActivity(v8Object).getFooterOne(2));
        }

        public void setFooterRight(V8Object v8Object, Object footer) {
            getElrolorRfidActivity(v8Object).setFooterOne(2, footer);
        }

        public void dismissKeyboard(V8Object v8Object) {
            getElrolorRfidActivity(v8Object).dismissKeyboard();
        }

        /**
         * Converts script arguments with defaults: start 0, maximum Long.MAX_VALUE, decimal false.
         * Doubles are truncated, so 12.9 becomes 12.
         */
        public void showNumberEntry(V8Object v8Object, Object titleObject, Object labelObject, Object initialValueObject, Object maxValueObject, Object decimalObject, Object callbackObject, Object isValidObject) {
            String title = ElrolorRfidApp.javascript().getString(titleObject);
            String label = ElrolorRfidApp.javascript().getString(labelObject);
            long initialValue = (long)ElrolorRfidApp.javascript().getDouble(initialValueObject, 0);
            long maxValue = (long)ElrolorRfidApp.javascript().getDouble(maxValueObject, Long.MAX_VALUE);
            boolean decimal = ElrolorRfidApp.javascript().getBoolean(decimalObject, false);
            V8Function callback = ElrolorRfidApp.javascript().getFunction(callbackObject, true);
            V8Function isValidJs = ElrolorRfidApp.javascript().getFunction(isValidObject, true);

            ElrolorRfidActivity activity = getElrolorRfidActivity(v8Object);
            activity.editNumber(title, label, initialValue, maxValue, decimal, new EditNumberHandler() {
                @Override
                public void numberEntered(long number) {
                    // The callback is released after use, and isValidJs with it, since the entry
                    // is finished.
                    if (callback != null) {
                        ElrolorRfidApp.javascript().callFunction(callback, number);
                        callback.release();
                    }
                    Javascript.releaseIfV8Object(isValidJs);
                }

                @Override
                public boolean isValid(long number) {
                    // Without a validator every value is valid, so the first change closes the
                    // dialog; a non-boolean result counts as true.
                    if (isValidJs != null) {
                        return ElrolorRfidApp.javascript().getBooleanReturned(true, ElrolorRfidApp.javascript().callFunction(isValidJs, number));
                    }
                    return true;
                }

                @Override
                public void cancelled() {
                    // A cancel releases both functions without calling either.
                    Javascript.releaseIfV8Object(callback);
                    Javascript.releaseIfV8Object(isValidJs);
                }
            });
        }
    }
}
