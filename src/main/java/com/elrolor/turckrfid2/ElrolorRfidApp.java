/*
 * Application subclass that sets up the RFID library and the app's shared objects once per
 * process, then exposes them through static accessors. onCreate stores the instance, creates the
 * library singleton, sets its logging levels, optionally points the server at a local host, builds
 * the settings, queued actions, cache and Javascript objects, records the current locale, and
 * opens the reader connection. The static accessors use the instance stored in onCreate, so they
 * work only after it has run. The class also keeps app-wide theme and title-bar values, which
 * resetAppProperties clears.
 */
package com.elrolor.turckrfid2;

import android.app.Application;

import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.InputStream;
import java.util.Locale;

public class ElrolorRfidApp extends Application
{
    /**
     * Compile-time switches for diagnostic builds; all are false here, so the code they guard is
     * skipped.
     */
    private static final boolean EXPOSE_LOAD_SAMPLE_SCRIPTS = false;
    private static final boolean DELETE_SETTINGS_ON_STARTUP = false;
    private static final boolean DELETE_QUEUED_ACTIONS_ON_STARTUP = false;
    private static final boolean CLEAR_CACHE_ON_STARTUP = false;
    private static final boolean FORCE_TABLET_MODE = false;
    /**
     * Not final, but it is declared above ANY_INTERNAL_FLAGS, so it is already set when that flag
     * is computed; changing it from 4098 alone marks the build as internal.
     */
    private static int UGI_LOGGING = 4098;
    private static UgiServer.DebugLevels UGI_SERVER_LOGGING = UgiServer.DebugLevels.OneLine;
    private static final String LOCAL_SERVER = null; // host of a local server, or null for no local server
    /**
     * True when any diagnostic setting differs from its default; with the values above it is
     * false, so no warning dialog appears.
     */
    private static final boolean ANY_INTERNAL_FLAGS =
            getExposeLoadSampleScripts() || LOCAL_SERVER != null || UGI_LOGGING != 4098 || UGI_SERVER_LOGGING !=
                    UgiServer.DebugLevels.OneLine || CLEAR_CACHE_ON_STARTUP || DELETE_SETTINGS_ON_STARTUP || FORCE_TABLET_MODE || DELETE_QUEUED_ACTIONS_ON_STARTUP;

    /**
     * Null until onCreate runs; every static accessor below dereferences it.
     */
    private static ElrolorRfidApp elrolorRfidApp;

    public static ElrolorRfidApp app() { return elrolorRfidApp; }
    public static Javascript javascript() { return elrolorRfidApp.javascript; }
    public static Settings settings() { return elrolorRfidApp.settings; }
    public static Cache cache() { return elrolorRfidApp.cache; }
    public static UgiQueuedActions ugiQueuedActions() { return elrolorRfidApp.queuedActions; }

    private Settings settings;
    private UgiQueuedActions queuedActions;
    private Cache cache;

    private Javascript javascript;
    private Locale locale;

    private String themeColor;
    private String textColorOnThemeColor;
    private String buttonColor;
    private String buttonPressedColor;
    private String textColorOnBackground;
    private boolean titleViewUseBackgroundBasedOnThemeColor;
    private boolean titleViewHideBatteryStatusIndicator;

    public static boolean getExposeLoadSampleScripts() { return EXPOSE_LOAD_SAMPLE_SCRIPTS; }

    @Override
    public void onCreate()
    {
        // Set before anything else so any accessor reached during the rest of startup finds an
        // instance.
        elrolorRfidApp = this;

        super.onCreate();

        if (EXPOSE_LOAD_SAMPLE_SCRIPTS) {
            Ugi.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Ugi.log("WARNING: Exposing load sample scripts command !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Ugi.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        // The library singleton must exist before the getSingleton calls below and before the
        // connection is opened at the end.
        Ugi.createSingleton(this);

        UgiUiUtil.setUseNordaLioStyleAlerts(true);

        Ugi.getSingleton().setLoggingStatus(UGI_LOGGING);
        UgiServer.getSingleton().setDebugLevel(UGI_SERVER_LOGGING);

        if (LOCAL_SERVER != null) {
            Ugi.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Ugi.log("WARNING: Using local server !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Ugi.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            UgiServer.getSingleton().setServerUrlBase("http://" + LOCAL_SERVER + ":9000/API");
        }

        settings = Settings.createSingleton();
        queuedActions = new UgiQueuedActions(false);
        cache = new Cache();

        javascript = new Javascript();

        // Baseline for updateIfLocaleChanged.
        locale = getResources().getConfiguration().locale;

        // Opened only after settings, queued actions, cache and Javascript exist.
        Ugi.getSingleton().openConnection();

        if (ANY_INTERNAL_FLAGS) {

            // Runs last, after startup is otherwise complete.
            showAnyInternalFlagsWarning();
        }
    }

    /**
     * Shows the dialog once an activity is available; until then it reschedules itself on the main
     * thread every 100 ms, with no limit on retries.
     */
    private void showAnyInternalFlagsWarning()
    {
        ElrolorRfidActivity activity = ElrolorRfidActivity.getCurrentElrolorRfidActivity();

        if (activity != null) {

            UgiUiUtil.showOk(activity, "test build!!!", "One or more INTERNAL flags are TRUE");
        }
        else {

            // no activity yet, try again later
            Util.runOnMainThreadDelayed(100, () -> { showAnyInternalFlagsWarning(); });
        }
    }

    public void updateIfLocaleChanged()
    {
        // Compares the stored locale with the one currently configured; it does nothing when they
        // are equal.
        if (!locale.equals(getResources().getConfiguration().locale)) {

            // locale changed so start javascript from scratch
            locale = getResources().getConfiguration().locale;
            // The stored locale is updated before the reload, so a later call with the same
            // configuration will not reload again.
            javascript.reloadJavascript();
        }
    }

    /**
     * Returns the raw resource decoded as a string, or null after logging any failure; the finally
     * block closes the stream even when the return succeeds.
     */
    public String loadResourceAsString(int resourceId)
    {
        InputStream inputStream = null;

        try {
            inputStream = getResources().openRawResource(resourceId);
            return Util.stringFromStream(inputStream);
        }
        catch (Exception e) {
            Ugi.log("loadResourceAsString: " + resourceId, e);
        }
        finally {
            Util.silentClose(inputStream);
        }

        return null;
    }

    public void loadCustomAppWithPath(String jsFilePath)
    {
        // The path is stored and saved before the reload, so the reload runs with the new value
        // already in settings.
        settings().jsFilePath = jsFilePath;
        settings().save();

        javascript().reloadJavascript();
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    public void setTextColorOnThemeColor(String textColorOnThemeColor) {
        this.textColorOnThemeColor = textColorOnThemeColor;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getButtonPressedColor() {
        return buttonPressedColor;
    }

    public void setButtonPressedColor(String buttonPressedColor) {
        this.buttonPressedColor = buttonPressedColor;
    }

    public String getTextColorOnBackground() {
        return textColorOnBackground;
    }

    public void setTextColorOnBackground(String textColorOnBackground) {
        this.textColorOnBackground = textColorOnBackground;
    }

    public boolean getTitleViewUseBackgroundBasedOnThemeColor() {
        return titleViewUseBackgroundBasedOnThemeColor;
    }

    public void setTitleViewUseBackgroundBasedOnThemeColor(boolean titleViewUseBackgroundBasedOnThemeColor) {
        this.titleViewUseBackgroundBasedOnThemeColor = titleViewUseBackgroundBasedOnThemeColor;
    }

    public boolean getTitleViewHideBatteryStatusIndicator() {
        return titleViewHideBatteryStatusIndicator;
    }

    public void setTitleViewHideBatteryStatusIndicator(boolean titleViewHideBatteryStatusIndicator) {
        this.titleViewHideBatteryStatusIndicator = titleViewHideBatteryStatusIndicator;
    }

    /**
     * Clears every theme and title-bar value: strings to null, flags to false.
     */
    public void resetAppProperties()
    {
        themeColor = null;
        textColorOnThemeColor = null;
        buttonColor = null;
        buttonPressedColor = null;
        textColorOnBackground = null;
        titleViewUseBackgroundBasedOnThemeColor = false;
        titleViewHideBatteryStatusIndicator = false;
    }
}
