/*
 * Runs the app's user interface logic in one V8 JavaScript runtime and bridges it to Java. On
 * launcher resume it creates the runtime and exposes Java proxy classes as global JS objects. It
 * then runs the bundled core script and, if configured, a user script fetched through the cache,
 * either plain or inside a ZIP. If no global `app` exists it falls back to a bundled default app,
 * then calls app.onLaunch or app.onRelaunch. Load failures and JS errors funnel into handleJsError
 * or an error dialog offering reload or reset, while typed getters and callFunctionLow convert
 * values between Java and JS and release temporary handles. A static map links JS objects to Java
 * objects from associate until releaseJsObject.
 */
package com.elrolor.turckrfid2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8RuntimeException;
import com.eclipsesource.v8.V8Value;
import com.elrolor.turckrfid2.activities.BarcodeActivity;
import com.elrolor.turckrfid2.activities.GadgetActivity;
import com.elrolor.turckrfid2.activities.LauncherActivity;
import com.elrolor.turckrfid2.activities.ListActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.gadgets.Button;
import com.elrolor.turckrfid2.gadgets.ByteGrid;
import com.elrolor.turckrfid2.gadgets.Gadget;
import com.elrolor.turckrfid2.gadgets.Image;
import com.elrolor.turckrfid2.gadgets.ImageButton;
import com.elrolor.turckrfid2.gadgets.SegmentedControl;
import com.elrolor.turckrfid2.gadgets.StatusImage;
import com.elrolor.turckrfid2.gadgets.Text;
import com.elrolor.turckrfid2.gadgets.TextAndImageButton;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Other code in this file reaches the live instance through ElrolorRfidApp.javascript(), so
 * runtime, app and proxies below are shared by every caller until releaseAppAndRuntime replaces
 * them.
 */
@SuppressWarnings("unused")
public class Javascript
{
    private static final boolean LOG_REGISTER_JAVA_METHODS = false;
    /**
     * Set by launcherOnResume_loadJavascript and nulled by releaseAppAndRuntime; every helper that
     * builds V8 values uses it, so they only work between a load and the next release.
     */
    private V8 runtime;
    public V8 getRuntime() { return runtime; }

    /**
     * Handle to the JS global `app`, owned here and released in releaseAppAndRuntime; it is null
     * again after that release and until the next load resolves it.
     */
    private V8Object app;
    public V8Object getApp() { return app; }

    /**
     * True when the loaded script left `app` undefined, so the bundled default app had to be
     * executed instead.
     */
    private boolean defaultApp;
    public boolean isDefaultApp() { return defaultApp; }

    /**
     * For V8 handles this returns a twin, a second handle to the same JS object that the caller
     * owns and must release; strings, numbers and other Java values are returned unchanged.
     */
    public static Object twinIfV8Object(Object value)
    {
        if (value != null && value instanceof V8Object)
            return ((V8Object) value).twin();
        return value;
    }

    /**
     * Counterpart of twinIfV8Object: only V8 handles are released, so mixed argument lists can be
     * passed through without type checks.
     */
    public static void releaseIfV8Object(Object value)
    {
        if (value != null && value instanceof V8Object)
            ((V8Object) value).release();
    }

    /**
     * Looks up the Java object registered by associate for this handle; a miss is logged and gives
     * null, and the unchecked cast means a wrong T only fails later at the caller.
     */
    public static <T extends AssociatedObjectInterface> T getAssociatedObject(V8Object v8)
    {
        AssociatedObjectInterface result = jsToJavaMap.get(v8);

        if (null == result)
            Ugi.log("******** getAssociatedObject: can't find: " + v8);

        return (T) result;
    }
    /**
     * Static, so entries outlive a runtime reload; associate adds entries, releaseJsObject removes
     * them, and releaseAppAndRuntime only logs how many are left.
     */
    private static final HashMap<V8Object, AssociatedObjectInterface> jsToJavaMap = new HashMap<>();

    /**
     * Visits entries whose Java object is matchType or a subclass, stopping at the first non-null
     * callback result; the visit order is HashMap order and unspecified. The callback must not
     * associate or release objects, since changing the map during iteration throws
     * ConcurrentModificationException.
     */
    public static <T extends AssociatedObjectInterface> T iterateJavaObjects(Class matchType, IterateJavaObjectsCallback<T> callback)
    {
        for (Map.Entry<V8Object, AssociatedObjectInterface> entry : jsToJavaMap.entrySet())
        {
            if (matchType.isAssignableFrom(entry.getValue().getClass()))
            {
                //noinspection unchecked
                T result = callback.exec((T) entry.getValue());
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Base for the classes whose public methods registerJavaMethods exposes to JS; one instance
     * per class is made for each runtime, and release() is called on each during
     * releaseAppAndRuntime.
     */
    public static class proxy
    {
        protected void release() {}
        /**
         * Helper for subclasses to fetch resource strings from the application.
         */
        protected String getString(int stringId) { return ElrolorRfidApp.app().getString(stringId); }
    }

    /**
     * The lowercase name matters: registerJavaMethods uses the simple class name as the JS global,
     * so script calls to console.log(...) land in the method below.
     */
    public static class console extends proxy
    {
        public void log(String message)
        {
            Ugi.log("JAVASCRIPT LOG: " + message);
        }
    }

    // ****** manage Javascript app loading and launch

    private boolean inReload = false;

    private String launchAction = "";
    private String launchPath = "";
    private Map<String, String> launchParameters = new HashMap<>();

    /**
     * Proxy instances created for the current runtime, kept only so releaseAppAndRuntime can call
     * release() on each.
     */
    private List<proxy> proxies = new ArrayList<>();

    /**
     * While a reload is in progress nothing is parsed or loaded here, because reloadJavascript
     * drives the load itself; the listener that ends the launcher is still installed.
     */
    public void launcherActivityOnResume(LauncherActivity launcherActivity, Uri launchUri)
    {
        launchAction = "";
        launchPath = "";
        launchParameters.clear();

        // Cleared only in the relaunch case, where the launcher finishes itself at once and the
        // activity-change listener would be pointless.
        boolean bootUgi = true;

        if (!inReload)
        {
            if (launchUri != null)
            {
                launchAction = launchUri.getHost();
                launchPath = launchUri.getPath();
                launchParameters = new HashMap<>();
                // Each query name is stored once; for a repeated name getQueryParameter gives the
                // first decoded value.
                for (String param : launchUri.getQueryParameterNames())
                {
                    String paramValue = launchUri.getQueryParameter(param);
                    launchParameters.put(param, paramValue);
                }
            }

            // if we are not top level, we may be the result of a relaunch after launching an
            // external app to let the user pick a file. We finish ourselves and let the
            // current app handle the relaunch.
            if (!launcherActivity.isTaskRoot())
            {
                bootUgi = false;
                // The runtime and app from the earlier launch stay alive; after the launcher
                // finishes, the running app receives the new action, path and parameters, and a
                // V8RuntimeException escaping the call is shown through the load-error dialog.
                launcherActivity.finish(() ->
                {
                    try
                    {
                        callInstanceFunction(app, "onRelaunch", true,
                                launchAction, launchPath, launchParameters);
                    }
                    catch (V8RuntimeException e)
                    {
                        launcherOnResume_afterJSLoaded("error calling onRelaunch\n" + e.toString());
                    }
                });
            }
            else
            {
                // Task root means a fresh start, so the whole runtime is built and the scripts are
                // loaded.
                launcherOnResume_loadJavascript();
            }
        }

        // if the current activity changes, end the launcher activity.
        // This can occur when the user is displaying a dialog
        // box, etc, and this causes onResume to be called on our activity.
        // If that is the case, we don't want a long lasting empty activity.
        if (bootUgi)
        {
            // A one-element array lets the lambda reach the listener handle returned by the add
            // call, which does not exist yet when the lambda is created; lambdas may only capture
            // effectively final locals.
            Runnable[] runnables = new Runnable[1];
            runnables[0] = Ugi.getSingleton().addOnCurrentActivityChangedListener(() ->
            {
                // Only a non-null activity other than the launcher triggers this; the listener
                // removes itself first, so the launcher is finished at most once.
                if (Ugi.getSingleton().getCurrentActivity() != null &&
                        Ugi.getSingleton().getCurrentActivity() != launcherActivity)
                {
                    Ugi.getSingleton().removeOnCurrentActivityChangedListener(runnables[0]);
                    runnables[0] = null;
                    launcherActivity.finish();

                    // this is a kludge to get our title bars set up right.
                    ElrolorRfidActivity main = ElrolorRfidActivity.getCurrentElrolorRfidActivity();
                    if (main != null)
                        main.configureTitleViewNavigation();
                }
            });
        }
    }

    /**
     * Builds a new runtime and loads scripts in a fixed order: proxies, core script, then the user
     * script. Any failure hands a message to launcherOnResume_afterJSLoaded and stops the
     * remaining steps.
     */
    private void launcherOnResume_loadJavascript()
    {
        ElrolorRfidApp.app().resetAppProperties();
        // A new load starts, so handleJsError may again show the first error of a custom app.
        anyErrorsShown = false;

        String jsCoreScript;

        // Overwrites the field without releasing; the reload paths call releaseAppAndRuntime
        // before coming here.
        runtime = V8.createV8Runtime();

        try
        {
            // Each call adds a global named after the class's simple name, for example
            // `_elrolor_ui_Gadget_Text`. They are all added before any script executes, so scripts
            // can use them from their first statement.
            registerJavaMethods(console.class);
            registerJavaMethods(AppFunctions._elrolor.class);
            registerJavaMethods(Settings._elrolor_settings.class);
            registerJavaMethods(AppFunctions._elrolor_App.class);
            registerJavaMethods(ElrolorRfidActivity._elrolor_ui_Page.class);
            registerJavaMethods(GadgetActivity._elrolor_ui_GadgetPage.class);
            registerJavaMethods(ScanActivity._elrolor_ui_ScanPage.class);
            registerJavaMethods(BarcodeActivity._elrolor_ui_BarcodePage.class);
            registerJavaMethods(ListActivity._elrolor_ui_ListPage.class);
            registerJavaMethods(Gadget._elrolor_ui_Gadget.class);
            registerJavaMethods(Text._elrolor_ui_Gadget_Text.class);
            registerJavaMethods(Button._elrolor_ui_Gadget_Button.class);
            registerJavaMethods(TextAndImageButton._elrolor_ui_Gadget_TextAndImageButton.class);
            registerJavaMethods(StatusImage._elrolor_ui_Gadget_StatusImage.class);
            registerJavaMethods(SegmentedControl._elrolor_ui_Gadget_SegmentedControl.class);
            registerJavaMethods(Image._elrolor_ui_Gadget_Image.class);
            registerJavaMethods(ImageButton._elrolor_ui_Gadget_ImageButton.class);
            registerJavaMethods(ByteGrid._elrolor_ui_Gadget_ByteGrid.class);
        }
        catch (Exception e)
        {
            launcherOnResume_afterJSLoaded("registering our callbacks\n" + e.toString());
            Ugi.log("", e);
            return;
        }

        try
        {
            // The core script comes from a raw resource and runs before the user script.
            jsCoreScript = ElrolorRfidApp.app().loadResourceAsString(R.raw.core);
            runtime.executeVoidScript(jsCoreScript);
        }
        catch (Exception e)
        {
            launcherOnResume_afterJSLoaded("loading js core\n" + e.toString());
            return;
        }

        // With no configured path the user script is skipped and app resolution in
        // launcherOnResume_afterJSLoaded2 decides what runs.
        String jsFilePath = ElrolorRfidApp.settings().jsFilePath;
        if (jsFilePath != null)
        {
            // NoCaching is requested for the script itself, and the rest of the load continues
            // inside the completion.
            ElrolorRfidApp.cache().getFile(jsFilePath, Cache.CacheStrategy.NoCaching,
                    (cachedFile, errorMessage, wasCached) ->
            {
                if (cachedFile == null)
                {
                    launcherOnResume_afterJSLoaded("can't load Javascript file\n" + errorMessage);
                    return;
                }

                File javascriptFile;
                String cacheFileBase;

                // For a ZIP the script must sit at the top of the unzipped folder and be named
                // after the archive; for example "dir/inventory.zip" is opened as "inventory.zip"
                // and must contain "inventory.js".
                if (jsFilePath.endsWith(".zip"))
                {
                    File unzippedDir = ElrolorRfidApp.cache().unzipCachedZipFile(cachedFile);
                    if (unzippedDir == null)
                    {
                        launcherOnResume_afterJSLoaded("invalid ZIP file\n" + cachedFile.getName());
                        return;
                    }

                    String zipName = jsFilePath.substring(jsFilePath.lastIndexOf('/') + 1);
                    String javascriptName = zipName.substring(0, zipName.length() - 4);
                    javascriptName += ".js";

                    javascriptFile = new File(unzippedDir, javascriptName);
                    if (!javascriptFile.exists())
                    {
                        launcherOnResume_afterJSLoaded("ZIP file " + zipName +
                                " does not contain " + javascriptName);
                        return;
                    }

                    // Relative resource names requested by the script then resolve inside the
                    // unzipped folder.
                    cacheFileBase = "cache://" + unzippedDir.getName();
                }
                else
                {
                    // A plain script's base is its path up to the last slash, so "dir/app.js"
                    // gives the base "dir".
                    int i = jsFilePath.lastIndexOf('/');
                    cacheFileBase = jsFilePath.substring(0, i);
                    javascriptFile = cachedFile;
                }

                // Set before the script runs, so files and images the script asks for while
                // loading are resolved against the right base.
                ElrolorRfidApp.cache().setFileBase(cacheFileBase);
                String script = Util.stringFromFile(javascriptFile);
                if (script == null)
                {
                    launcherOnResume_afterJSLoaded("can't read Javascript file\n" + errorMessage);
                    return;
                }

                // executeJavascript gives null on a clean run or an error text, so this either
                // continues to app resolution or shows the error dialog.
                launcherOnResume_afterJSLoaded(executeJavascript(script, jsFilePath));
            });
        }
        else
        {
            launcherOnResume_afterJSLoaded(null);
        }
    }

    /**
     * A null message continues to app resolution. Otherwise the error is logged, the whole cache
     * is cleared, and once an activity exists a dialog is shown. In developer mode it offers
     * reload or reset to default; otherwise both actions reset to the default app.
     */
    private void launcherOnResume_afterJSLoaded(String errorMessage)
    {
        if (errorMessage != null)
        {
            Ugi.log("ERROR: " + errorMessage);

            // maybe a cached file went bad, reset cache
            ElrolorRfidApp.cache().clearCache();
            Ugi.getSingleton().waitForFirstActivity(() ->
            {
                UgiUiUtil.showOkCancel(Ugi.getSingleton().getCurrentActivity(),
                        ElrolorRfidApp.app().getString(R.string.JavascriptCantLoadApp), errorMessage,
                            ElrolorRfidApp.settings().developerMode ?
                                    ElrolorRfidApp.app().getString(R.string.JavascriptReloadApp) : "",
                            ElrolorRfidApp.settings().developerMode ?
                                    ElrolorRfidApp.app().getString(R.string.JavascriptResetToDefault) : null,
                        () ->
                        {
                            // Developer reload tears everything down and loads again from scratch;
                            // the launch action, path and parameters from this resume are reused.
                            if (ElrolorRfidApp.settings().developerMode)
                            {
                                releaseAppAndRuntime();
                                launcherOnResume_loadJavascript();
                            }
                            else
                            {
                                // Saving the cleared path makes later launches stop retrying the
                                // failing file; the current runtime, which still holds the core
                                // script, goes on to load the default app.
                                ElrolorRfidApp.settings().jsFilePath = null;
                                ElrolorRfidApp.settings().save();
                                launcherOnResume_afterJSLoaded2();
                            }
                        },
                        () ->
                        {
                            ElrolorRfidApp.settings().jsFilePath = null;
                            ElrolorRfidApp.settings().save();
                            launcherOnResume_afterJSLoaded2();
                        });
            });
        }
        else
        {
            launcherOnResume_afterJSLoaded2();
        }
    }

    /**
     * Resolves the global `app` and calls its onLaunch. If the scripts left `app` undefined, the
     * undefined handle is released, the bundled default app script is run and `app` is fetched
     * again.
     */
    private void launcherOnResume_afterJSLoaded2()
    {
        String jsCoreDefaultApp;

        // now we have loaded and executed our Javascript. Next fetch the app object.
        // If there is none, the default app is loaded instead.

        try
        {
            app = runtime.getObject("app");
            // Recorded before any replacement, so it tells whether the user's script supplied the
            // app.
            defaultApp = app.isUndefined();

            if (app.isUndefined())
            {
                app.release();
                app = null;

                try
                {
                    jsCoreDefaultApp = ElrolorRfidApp.app().loadResourceAsString(R.raw.default_app);
                    runtime.executeVoidScript(jsCoreDefaultApp);
                }
                catch (Exception e)
                {
                    launcherOnResume_afterJSLoaded("loading default app js\n" + e.toString());
                    return;
                }

                try
                {
                    app = runtime.getObject("app");
                }
                catch (V8RuntimeException e)
                {
                    launcherOnResume_afterJSLoaded("can't get default app object\n" + e.toString());
                    return;
                }
            }
        }
        catch (V8RuntimeException e)
        {
            launcherOnResume_afterJSLoaded("can't get app object\n" + e.toString());
            return;
        }

        // now call onLaunch()
        try
        {
            // required is true, so an app without onLaunch is reported; the parameters map becomes
            // a JS object through v8ObjectFromObject.
            callInstanceFunction(app, "onLaunch", true, launchAction, launchPath, launchParameters);
        }
        catch (V8RuntimeException e)
        {
            launcherOnResume_afterJSLoaded("error calling onLaunch\n" + e.toString());
            return;
        }
    }

    /**
     * Creates a plain JS object, stores it as a global under the class's simple name, and builds
     * one proxy through its no-arg constructor. Every public method the class itself declares, not
     * inherited ones, is registered under its Java name. A missing or inaccessible constructor
     * throws, and the caller reports that as a load error.
     */
    private void registerJavaMethods(Class<? extends proxy> javaClass) throws Exception
    {
        String className = javaClass.getSimpleName();
        V8Object object = new V8Object(runtime);
        runtime.add(className, object);
        V8Object prototype = null;

        if (object instanceof V8Function)
        {
            prototype = object.getObject("prototype");
            object.release();
            object = prototype;
        }

        // Kept so the instance can be released together with the runtime.
        proxy instance = javaClass.getDeclaredConstructor().newInstance();
        proxies.add(instance);

        Method[] methods = javaClass.getDeclaredMethods();
        for (Method method : methods)
        {
            // Non-public methods, such as protected overrides of release(), stay hidden from
            // scripts.
            if (Modifier.isPublic(method.getModifiers()))
            {
                Class<?>[] parameterTypes = method.getParameterTypes();

                // The final false means the JS receiver is not passed as an extra first argument,
                // so Java signatures match the script's argument lists one to one.
                object.registerJavaMethod(instance, method.getName(), method.getName(), parameterTypes,false);
            }
        }

        // Only the Java handle is released; the JS object stays reachable through the global added
        // above.
        if (prototype != null)
            prototype.release();
        else
            object.release();
    }

    /**
     * Clears the cache, then unwinds the activity stack one activity at a time until the root is
     * on top. With no current activity it retries after 100 ms. At the root it pushes the
     * launcher, finishes the root, and in that completion tears down and reloads.
     */
    public void reloadJavascript()
    {
        ElrolorRfidApp.cache().clearCache();

        // Stays true across the retries so launcherActivityOnResume does not start a second load
        // of its own.
        inReload = true;

        UgiUiActivity topActivity = (UgiUiActivity) Ugi.getSingleton().getCurrentActivity();
        if (topActivity == null)
        {
            // shouldn't happen, but if it does, give it a chance to get set to something valid
            Util.runOnMainThreadDelayed(100, this::reloadJavascript);
        }
        else if (!topActivity.isTaskRoot())
        {
            ((ElrolorRfidActivity) topActivity).finish(this::reloadJavascript);
        }
        else
        {
            Ugi.log("reloading JavaScript");

            // push on our LauncherActivity and then finish the current activity - which is the
            // only top level one, and that should cause a full redo.
            topActivity.startActivityWithoutTransition(LauncherActivity.class, true, null);
            topActivity.finish(() ->
            {
                Javascript javascript = Javascript.this;

                // Teardown must come before the load, which overwrites runtime.
                javascript.releaseAppAndRuntime();
                javascript.launcherOnResume_loadJavascript();

                javascript.inReload = false;
            });
        }
    }

    /**
     * Releases in order: app handle, proxies, then runtime. Exceptions from a release are only
     * logged, so teardown always completes and both fields end up null.
     */
    private void releaseAppAndRuntime()
    {
        if (app != null)
        {
            try
            {
                app.release();
            }
            catch (Exception e)
            {
                Ugi.log("WARNING: app.releaseJsObject(): " + e.getMessage());
            }
            app = null;
        }

        for (proxy p : proxies)
        {
            p.release();
        }
        proxies.clear();

        try
        {
            runtime.release();
        }
        catch (Exception e)
        {
            Ugi.log("WARNING: runtime.releaseJsObject(): " + e.getMessage());
        }
        runtime = null;

        // Entries left here belong to associated objects that were never released; since the map
        // is static they would survive into the next runtime, so they are only reported.
        if (jsToJavaMap.size() > 0)
            Ugi.log("releaseAppAndRuntime: " + jsToJavaMap.size() + " objects left in jsToJavaMap");
    }


    // ********* manage Javascript error reporting

    // If Javascript is invalid, it can cause a large number of errors, so we prevent every Javascript error
    // from bringing up a dialog box, which would be nonsense. While deferring is active, handleJsError only
    // records the first error, and finishDeferringJavascriptErrors returns it once the outermost deferral
    // ends. Calls to startDeferringJavascriptErrors may be nested.

    private void startDeferringJavascriptErrors() { deferJavascriptErrorsCount++; }
    /**
     * Only the outermost finish (count back to zero) returns the stored error and clears it; with
     * two nested starts the first finish gives null and the second gives the first error recorded.
     */
    private String finishDeferringJavascriptErrors()
    {
        deferJavascriptErrorsCount--;
        if (deferJavascriptErrorsCount != 0)
        {
            return null;
        }
        else
        {
            String result = deferredJavascriptError;
            deferredJavascriptError = null;
            return result;
        }
    }
    private int deferJavascriptErrorsCount = 0;
    private String deferredJavascriptError = null;

    private boolean anyErrorsShown = false;
    /**
     * Non-null while an error dialog is up, so later errors do not stack further dialogs; every
     * button action clears it.
     */
    private Object jsErrorDialog = null;

    /**
     * Outside deferral, errors are logged and shown in a dialog in developer mode for every error,
     * or only for the first error of a custom script. With no custom script and no developer mode
     * they are only logged. The dialog's actions reload, reset to the default app and reload, or
     * just dismiss.
     */
    public void handleJsError(String errorMessage)
    {
        if (deferJavascriptErrorsCount > 0)
        {
            Ugi.log("Javascript error (deferring): " + errorMessage);
            if (deferredJavascriptError == null)
                deferredJavascriptError = errorMessage;
        }
        else
        {
            Ugi.log("Javascript error: " + errorMessage);

            // in developerMode every error is shown; for a custom app only the first
            // error of a launch is shown.
            if (ElrolorRfidApp.settings().developerMode ||
                    (ElrolorRfidApp.settings().jsFilePath != null && !anyErrorsShown))
            {
                anyErrorsShown = true;

                if (jsErrorDialog == null)
                {
                    Ugi.getSingleton().waitForFirstActivity(() ->
                    {
                        jsErrorDialog = UgiUiUtil.showOkNeutralCancel(
                            Ugi.getSingleton().getCurrentActivity(),
                            ElrolorRfidApp.app().getString(R.string.JavascriptCustomAppError), errorMessage,
                            ElrolorRfidApp.app().getString(R.string.JavascriptReloadApp),
                            ElrolorRfidApp.settings().jsFilePath != null ?
                                    ElrolorRfidApp.app().getString(R.string.JavascriptResetToDefault) : null,
                            ElrolorRfidApp.settings().developerMode ? "" : null,
                            () -> { jsErrorDialog = null; reloadJavascript(); },
                            () -> { jsErrorDialog = null; ElrolorRfidApp.settings().jsFilePath = null;
                                ElrolorRfidApp.settings().save(); reloadJavascript(); },
                            () -> { jsErrorDialog = null; });
                    });
                }
            }
        }
    }


    // ************* General tools for working with Javascript

    // convert a JS object into a text representation as JSON, primarily for debugging
    public String stringify(Object object)
    {
        return stringify(object, false);
    }
    /**
     * Gives "(null)", "(V8.undefined)", "V8.function:" plus source, JSON for other V8 objects,
     * quoted strings and plain text for Boolean, Integer and Double. Unless includeFunctionBody is
     * set, the source is cut at the first brace, so "function f(a) { return a; }" becomes
     * "function f(a) {...}". Any exception becomes "ERROR: " plus the exception text.
     */
    public String stringify(Object object, boolean includeFunctionBody)
    {
        try
        {
            if (object == null)
            {
                return "(null)";
            }

            else if (object instanceof V8Object)
            {
                V8Object objectV8 = (V8Object) object;

                if (objectV8.isUndefined())
                {
                    return "(V8.undefined)";
                }

                else if (objectV8 instanceof V8Function)
                {
                    String source = objectV8.toString();
                    if (!includeFunctionBody)
                    {
                        int i = source.indexOf('{');
                        if (i != -1)
                            source = source.substring(0, i) + "{...}";
                    }
                    return "V8.function:" + source;
                }

                else
                {
                    // Arrays take this path too, since V8Array is a V8Object.
                    V8Object json = runtime.getObject("JSON");
                    V8Array args = new V8Array(runtime).push(objectV8);
                    String result = json.executeStringFunction("stringify", args);
                    args.release();
                    json.release();
                    return result;
                }
            }
            else if (object instanceof String)
                return "\"" + object + "\"";

            else if (object instanceof Boolean || object instanceof Integer || object instanceof Double)
                return object.toString();

            else
                return object.getClass().getName() + ": " + object;
        }
        catch (Exception e)
        {
            Ugi.log("stringify", e);
            return "ERROR: " + e.toString();
        }
    }


    /**
     * Runs a script inside an error deferral, so errors reported through handleJsError while it
     * runs come back as text instead of dialogs. A clean run gives null, or the first deferred
     * error. A thrown exception gives "loading <fileName>: ..." and drops any deferred error.
     */
    public String executeJavascript(String script, String fileName)
    {
        startDeferringJavascriptErrors();
        try
        {
            runtime.executeVoidScript(script);
            return finishDeferringJavascriptErrors();
        }
        catch (V8RuntimeException e)
        {
            finishDeferringJavascriptErrors();
            return "loading " + fileName + ": " + e.toString();
        }
    }


    // convert a JSON string to a JS object
    public Object parseJSONString(String s)
    {
        // Null or empty input gives null without touching the runtime. A parse failure is logged
        // and gives V8 undefined. Otherwise the result is a handle the caller must release, or a
        // Java String, Boolean or number for JSON primitives.
        if (s != null && s.length() != 0)
        {
            Object result = V8.getUndefined();
            V8Object json = runtime.getObject("JSON");
            V8Array args = new V8Array(runtime).push(s);

            try
            {
                result = json.executeFunction("parse", args);
            }
            catch (Exception e)
            {
                Ugi.log("parseJSONString", e);
            }
            finally
            {
                args.release();
                json.release();
            }

            return result;
        }
        else
            return null;
    }

    /**
     * Only JS class names listed here can be turned into Java classes by getJavaClass; values are
     * relative to this class's package.
     */
    static private final Map<String, String> javaClassNameMap = new HashMap<>();
    static
    {
        javaClassNameMap.put("GadgetPage", "activities.GadgetActivity");
        javaClassNameMap.put("SettingsPage", "activities.SettingsActivity");
        javaClassNameMap.put("ScanPage", "activities.ScanActivity");
        javaClassNameMap.put("ScanConfigurePage", "activities.ScanConfigureActivity");
        javaClassNameMap.put("ReadWritePage", "activities.ReadWriteActivity");
        javaClassNameMap.put("BarcodePage", "activities.BarcodeActivity");
        javaClassNameMap.put("ListPage", "activities.ListActivity");

        javaClassNameMap.put("Text", "gadgets.Text");
        javaClassNameMap.put("Button", "gadgets.Button");
        javaClassNameMap.put("TextAndImageButton", "gadgets.TextAndImageButton");
        javaClassNameMap.put("SegmentedControl", "gadgets.SegmentedControl");
        javaClassNameMap.put("UhfHfSegmentedControl", "gadgets.UhfHfSegmentedControl");
        javaClassNameMap.put("StatusImage", "gadgets.StatusImage");
        javaClassNameMap.put("Image", "gadgets.Image");
        javaClassNameMap.put("ImageButton", "gadgets.ImageButton");
        javaClassNameMap.put("ByteGrid", "gadgets.ByteGrid");
    }
    
    public <T> Class<? extends T> getJavaClass(V8Object object, Class<T> requiredBaseClass)
    {
        // _javaClassName is mapped to a class under this package; for example, "Text" gives
        // com.elrolor.turckrfid2.gadgets.Text. Any failure is reported and gives null.
        String jsClassName = getString(object, "_javaClassName");
        String javaClassName = javaClassNameMap.get(jsClassName);
        if (javaClassName == null)
        {
            handleJsError("getJavaClass: " + jsClassName + " not found");
            return null;
        }

        String fullJavaClassName = getClass().getPackage().getName() + "." + javaClassName;
        try
        {
            Class<T> javaClass = (Class<T>) Class.forName(fullJavaClassName);
            // The base-class check stops, for example, a page name from being instantiated where a
            // gadget base class is required.
            if (!requiredBaseClass.isAssignableFrom(javaClass))
            {
                handleJsError(jsClassName +": " + javaClassName + " is not a " +
                        requiredBaseClass.getSimpleName());
                return null;
            }
            else return javaClass;
        }
        catch (ClassNotFoundException cnf)
        {
            handleJsError("getJavaClass: class not found: " + javaClassName + " not found");
            return null;
        }
    }

    /**
     * The name is inserted into script source, so it must be a constructor visible globally; the
     * returned handle belongs to the caller.
     */
    public V8Object newObjectOfClass(String jsClassName)
    {
        return runtime.executeObjectScript("new " + jsClassName + "()");
    }

    // convert a Java object to a JS object (list, map or array)
    public Object v8ObjectFromObject(Object object, List<V8Object> v8Objects)
    {
        Object result = null;

        if (object == null)
            return null;

        try
        {
            if (object.getClass().isArray())
            {
                // Only object arrays pass this cast; a primitive array such as int[] throws here
                // and the catch returns null.
                Object[] list = (Object[]) object;

                V8Array v8Array = new V8Array(runtime);
                for (Object element : list)
                {
                    Object v8ObjectOfElement = v8ObjectFromObject(element, v8Objects);
                    v8Array.push(v8ObjectOfElement);
                }

                if (v8Objects != null)
                    v8Objects.add(v8Array);

                result = v8Array;
            }
            else if (object instanceof List)
            {
                List list = (List) object;

                V8Array v8Array = new V8Array(runtime);
                for (Object element : list)
                {
                    Object v8ObjectOfElement = v8ObjectFromObject(element, v8Objects);
                    // Unlike the array branch, null results are dropped, so a list [a, null, b]
                    // becomes a two-element JS array.
                    if (v8ObjectOfElement != null)
                        v8Array.push(v8ObjectOfElement);
                }

                if (v8Objects != null)
                    v8Objects.add(v8Array);

                result = v8Array;
            }
            else if (object instanceof Map)
            {
                Map map = (Map) object;

                V8Object v8Object = new V8Object(runtime);

                for (Object key : map.keySet())
                {
                    // Null keys are skipped and keys are cast to String, so a non-String key
                    // throws and the whole conversion gives null.
                    if (key == null)
                        continue;

                    Object element = map.get(key);

                    Object v8ObjectOfElement = v8ObjectFromObject(element, v8Objects);
                    if (v8ObjectOfElement != null)
                    {
                        if (v8ObjectOfElement instanceof String)
                            v8Object.add((String) key, (String) v8ObjectOfElement);
                        else if (v8ObjectOfElement instanceof Boolean)
                            v8Object.add((String) key, (boolean) v8ObjectOfElement);
                        else if (v8ObjectOfElement instanceof Integer)
                            v8Object.add((String) key, (int) v8ObjectOfElement);
                        else if (v8ObjectOfElement instanceof Double)
                            v8Object.add((String) key, (double) v8ObjectOfElement);
                        else if (v8ObjectOfElement instanceof V8Object)
                            v8Object.add((String) key, (V8Object) v8ObjectOfElement);

                        else
                        {
                            // Values without a matching add overload, such as a Long, abort the
                            // whole map; the catch below turns that into null.
                            throw new Exception("class " + v8ObjectOfElement.getClass().getName() +
                                    " can't be put in an object");
                        }
                    }
                }

                if (v8Objects != null)
                    v8Objects.add(v8Object);

                result = v8Object;
            }

            else if (object instanceof JavaCallback)
            {
                JavaCallback callback = (JavaCallback) object;

                // The function calls back into Java through the callback on the app's current
                // runtime.
                V8Function function = new V8Function(ElrolorRfidApp.javascript().getRuntime(), callback);

                if (v8Objects != null)
                    v8Objects.add(function);

                result = function;
            }

            else
            {
                result = object;
            }

            return result;
        }

        catch (Exception e)
        {
            Ugi.log("v8ObjectFromObject", e);
            return null;
        }
    }

    // get a Javascript value from a V8..., sending error messages if the type is wrong

    public V8Object getObject(V8Object parent, String property)
    {
        if (parent == null || parent.isUndefined())
        {
            handleJsError("getting '" + property + "' from null/undefined object");
            return null;
        }
        else
            return getObject(parent.get(property));
    }

    public V8Object getObject(Object value)
    {
        if (value == null)
            return null;

        V8Object v8 = (V8Object) value;

        if (v8.isUndefined())
            return null;
        else
            return v8;
    }

    /**
     * An index past the end is reported only when require is set. Null or undefined elements are
     * accepted silently only when require is false. For [obj, null] at index 1, require false
     * gives null quietly and require true reports "not an object".
     */
    public V8Object getObject(V8Array array, int i, boolean require)
    {
        if (i >= array.length())
        {
            if (require)
                handleJsError("getting element #" + i + " - index out of bounds");
            return null;
        }

        int type = array.getType(i);
        if (type != V8Value.V8_OBJECT)
        {
            if (!require && (type == V8Value.NULL || type == V8Value.UNDEFINED))
                return null;

            handleJsError("getting element #" + i + " - not an object");
            return null;
        }

        return array.getObject(i);
    }

    /**
     * Passed as defaultValue to mark a property as required, so these exact values cannot serve as
     * real defaults; Double.MIN_VALUE is the smallest positive double, not the most negative.
     */
    public static final int INTEGER_REQUIRED = Integer.MIN_VALUE;
    public static final double DOUBLE_REQUIRED = Double.MIN_VALUE;

    /**
     * A missing parent or undefined property quietly gives the default; any other non-boolean is
     * reported, so {flag: 1} is an error.
     */
    public boolean getBoolean(V8Object parent, String property, boolean defaultValue)
    {
        if (parent == null || parent.isUndefined())
        {
            return defaultValue;
        }

        int type = parent.getType(property);
        if (type == V8Value.BOOLEAN)
        {
            return parent.getBoolean(property);
        }
        else
        {
            if (type != V8Value.UNDEFINED)
                handleJsError("getting '" + property + "' - not a boolean");
            return defaultValue;
        }
    }

    /**
     * Boolean values pass through and undefined gives the default; other V8 values are reported,
     * while other Java types such as Integer or String fall back to the default silently.
     */
    public boolean getBoolean(Object value, boolean defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        if (value instanceof Boolean)
            return (Boolean) value;
        else if (value instanceof V8Object && ((V8Object) value).isUndefined())
            return defaultValue;
        else if (value instanceof V8Object)
            handleJsError("not a boolean: " + value);
        return defaultValue;
    }

    /**
     * Only INTEGER-typed values are accepted, so 2.5 is reported. With INTEGER_REQUIRED an
     * undefined property is reported and gives 0; with a real default it quietly gives that
     * default.
     */
    public int getInt(V8Object parent, String property, int defaultValue)
    {
        if (parent == null || parent.isUndefined())
        {
            if (defaultValue == INTEGER_REQUIRED)
                handleJsError("getting '" + property + "' from null/undefined object");
            return defaultValue;
        }
        else
        {
            int type = parent.getType(property);
            if (type == V8Value.INTEGER)
                return parent.getInteger(property);

            else
            {
                if (defaultValue != INTEGER_REQUIRED && type == V8Value.UNDEFINED)
                    return defaultValue;
                handleJsError("getting '" + property + "' - not an integer");
                return defaultValue == INTEGER_REQUIRED ? 0 : defaultValue;
            }
        }
    }

    /**
     * Same pattern as getBoolean(Object, boolean): Integer passes through, undefined gives the
     * default, and other V8 values are reported.
     */
    public int getInt(Object value, int defaultValue)
    {
        if (value == null)
            return defaultValue;

        if (value instanceof Integer)
            return (Integer) value;
        else if (value instanceof V8Object && ((V8Object) value).isUndefined())
            return defaultValue;
        else if (value instanceof V8Object)
            handleJsError("not an integer: " + value);
        return defaultValue;
    }

    /**
     * Integer values are accepted and widened, so 3 gives 3.0; required and default handling match
     * getInt with DOUBLE_REQUIRED as the marker.
     */
    public double getDouble(V8Object parent, String property, final double defaultValue)
    {
        if (parent == null || parent.isUndefined())
        {
            if (defaultValue == DOUBLE_REQUIRED)
                handleJsError("getting '" + property + "' from null/undefined object");
            return defaultValue;
        }
        else
        {
            int type = parent.getType(property);
            if (type == V8Value.DOUBLE || type == V8Value.INTEGER)
                return parent.getDouble(property);

            else
            {
                if (defaultValue != DOUBLE_REQUIRED && type == V8Value.UNDEFINED)
                    return defaultValue;
                handleJsError("getting '" + property + "' - not a double");
                return defaultValue == DOUBLE_REQUIRED ? 0 : defaultValue;
            }
        }
    }

    /**
     * Double and Integer values are accepted; undefined gives the default and other V8 values are
     * reported.
     */
    public double getDouble(Object value, double defaultValue)
    {
        if (value == null)
            return defaultValue;

        if (value instanceof Double)
            return (Double) value;
        else if (value instanceof Integer)
            return (double) (Integer) value;
        else if (value instanceof V8Object && ((V8Object) value).isUndefined())
            return defaultValue;
        else if (value instanceof V8Object)
            handleJsError("not a double: " + value);
        return defaultValue;
    }

    public String getString(V8Object parent, String property)
    {
        if (parent == null || parent.isUndefined())
        {
            handleJsError("getting '" + property + "' from null/undefined object");
            return null;
        }
        else
            return getString(parent.get(property));
    }

    public String getString(Object value)
    {
        return getString(value, null);
    }

    /**
     * A Java null gives null even when a default is supplied; only undefined uses defaultValue.
     * Other V8 values are converted with toString.
     */
    public String getString(Object value, String defaultValue)
    {
        if (value == null)
            return null;

        if (value instanceof String)
            return (String) value;

        V8Object object = (V8Object) value;
        if (object.isUndefined())
            return defaultValue;
        else
            return object.toString();
    }

    /**
     * A missing parent is reported by getString, and the fallback is left to parseColorString with
     * the default passed in.
     */
    public int getColor(V8Object parent, String property, final int defaultValue)
    {
        String value = getString(parent, property);
        return ElrolorRfidUtil.parseColorString(value, defaultValue);
    }

    public V8Array getArray(V8Object parent, String property, int requiredCount, int requiredType)
    {
        if (parent == null || parent.isUndefined())
        {
            handleJsError("getting '" + property + "' from null/undefined object");
            return null;
        }
        else
            return verifyArray(parent.get(property), requiredCount, requiredType);
    }

    /**
     * Returns the same handle it was given, so ownership stays with the caller. Null and undefined
     * give null silently, while non-arrays are reported. -1 disables the length or type check, and
     * a V8_OBJECT check also accepts null elements. With length 2 and STRING type, ["a", "b"]
     * passes and ["a", 3] fails at element #1.
     */
    public V8Array verifyArray(Object value, int requiredCount, int requiredType)
    {
        if (value == null)
            return null;
        if (!(value instanceof V8Array))
        {
            if (!(value instanceof V8Object) || !((V8Object) value).isUndefined())
                handleJsError("not an array: " + value);
            return null;
        }

        V8Array array = (V8Array) value;

        if (requiredCount != -1 && array.length() != requiredCount)
        {
            handleJsError("invalid array length, should be " + requiredCount + " is " + array.length());
            return null;
        }

        if (requiredType != -1)
        {
            for (int i = 0; i < array.length(); i++)
            {
                int type = array.getType(i);
                if (type != requiredType && (requiredType != V8Value.V8_OBJECT || type != V8Value.NULL))
                {
                    handleJsError("illegal array element type for element #" + i);
                    return null;
                }
            }
        }

        return array;
    }

    // These may not be General Javascript Tools, but they need access to getString, handleJsError, and such,
    // and right now this is a convenient place to put them.

    public interface GetImageCompletion { void exec(Drawable drawable); }

    // value is either a drawable resource ("@drawable/name"), an image name, or an array of two
    // image names (normal and pressed)
    public void getImage(Object value, double scaleFactor, GetImageCompletion completion)
    {
        if (value == null)
        {
            completion.exec(null);
            return;
        }

        if (value instanceof String)
        {
            String imageSpec = (String) value;

            if (imageSpec.startsWith("@drawable/"))
            {
                String drawableName = imageSpec.substring("@drawable/".length());
                int id = ElrolorRfidApp.app().getResources().getIdentifier(drawableName,
                        "drawable", ElrolorRfidApp.app().getPackageName());
                // getIdentifier gives 0 for an unknown name, for example "@drawable/missing", and
                // that yields a null drawable.
                Drawable drawable = id != 0 ? ElrolorRfidApp.app().getResources().getDrawable(id) : null;
                if (drawable != null)
                {
                    completion.exec(new ScaleFactorDrawable(drawable, scaleFactor));
                }
                else
                {
                    completion.exec(null);
                }
            }
            else
            {
                ElrolorRfidApp.cache().getBitmap(imageSpec, scaleFactor, (bitmap, errorMessage) ->
                {
                    if (bitmap != null)
                    {
                        BitmapDrawable drawable = new BitmapDrawable(ElrolorRfidApp.app().getResources(), bitmap);
                        completion.exec(drawable);
                    }
                    else
                    {
                        Ugi.log("ERROR: getImage: " + errorMessage);
                        completion.exec(null);
                    }
                });
            }
        }
        else
        {
            V8Array array = verifyArray(value, 2, V8Value.STRING);
            if (array != null)
            {
                String imageNameDefault = array.getString(0);
                String imageNameSelected = array.getString(1);

                // Released here, before the loads, because the two names are already copied out;
                // this also releases the caller's handle.
                array.release();

                // The two images load one after the other; if either fails, the failure is logged
                // and the completion gets null.
                ElrolorRfidApp.cache().getBitmap(imageNameDefault, scaleFactor, (bitmapDefault, errorMessageDefault) ->
                {
                    if (bitmapDefault != null)
                    {
                        ElrolorRfidApp.cache().getBitmap(imageNameSelected, scaleFactor, (bitmapSelected, errorMessageSelected) ->
                        {
                            if (bitmapSelected != null)
                            {
                                BitmapDrawable drawableDefault = new BitmapDrawable(ElrolorRfidApp.app().getResources(), bitmapDefault);
                                BitmapDrawable drawableSelected = new BitmapDrawable(ElrolorRfidApp.app().getResources(), bitmapSelected);
                                StateListDrawable d = new StateListDrawable();
                                // The negated attribute makes the first image apply whenever the
                                // view is not pressed, and the second when it is pressed.
                                d.addState(new int[]{-android.R.attr.state_pressed}, drawableDefault);
                                d.addState(new int[]{android.R.attr.state_pressed}, drawableSelected);
                                completion.exec(d);
                            }
                            else
                            {
                                Ugi.log("ERROR: getImage: " + errorMessageSelected);
                                completion.exec(null);
                            }
                        });
                    }
                    else
                    {
                        Ugi.log("ERROR: getImage: " + errorMessageDefault);
                        completion.exec(null);
                    }
                });
            }
        }
    }

    // get min, max and optional offset from named properties of an object. Returns 0,0,0 if any
    // error occurs.

    public int[] getMinMaxOffset(V8Object args, String minPropertyName, String maxPropertyName,
        String offsetPropertyName)
    {
        int min = getInt(args, minPropertyName, 0);
        int max = getInt(args, maxPropertyName, 0);
        int offset = 0;
        if (offsetPropertyName != null)
            offset = getInt(args, offsetPropertyName, 0);
        if (max < min)
            handleJsError(minPropertyName + " < " + maxPropertyName);
        else if ((min % 2) != 0)
            handleJsError(String.format(ElrolorRfidApp.app().getString(R.string.ErrorMustBeEven), minPropertyName));
        else if ((max % 2) != 0)
            handleJsError(String.format(ElrolorRfidApp.app().getString(R.string.ErrorMustBeEven), maxPropertyName));
        else if ((offset % 2) != 0)
            handleJsError(String.format(ElrolorRfidApp.app().getString(R.string.ErrorMustBeEven), offsetPropertyName));
        else if (max > 0)
            return new int[] { min, max, offset };
        return new int[] { 0, 0, 0 };
    }

    /**
     * An index past the end is reported only when required. The element handle from getObject is
     * returned without a twin, so the caller owns and releases it.
     */
    public V8Function getFunction(V8Array callbacks, int index, boolean required)
    {
        if (index >= callbacks.length())
        {
            if (required)
                handleJsError("getting element #" + index + " - index out of bounds");
            return null;
        }
        else
            return getFunction(callbacks.getObject(index), false);
    }

    public V8Function getFunction(Object value, boolean twin)
    {
        if (value == null)
            return null;

        if (value instanceof V8Object && ((V8Object) value).isUndefined())
            return null;

        if (value instanceof V8Function)
        {
            if (twin)
            {
                // The twin is a separate handle to the same JS function. The caller owns it and
                // must release it, so it can be kept after the original value is released. When twin
                // is false, the handle passed in is returned as is.
                value = ((V8Function) value).twin();
            }
            return (V8Function) value;
        }

        handleJsError("not a function: " + value);
        return null;
    }

    /**
     * The function handle is fetched, called with the object as `this` and released afterwards.
     * The result is a Java primitive, a String, or a handle the caller must release.
     */
    public Object callInstanceFunction(V8Object object, String name, boolean required,
        Object... args)
    {
        if (object == null || object.isUndefined())
        {
            handleJsError("getting '" + name + "' from null/undefined object");
            return null;
        }

        int type = object.getType(name);
        if (type != V8Value.V8_FUNCTION)
        {
            if (type != V8Value.UNDEFINED)
            {
                handleJsError("getting '" + name + "' - not a function");
            }
            else if (required)
            {
                // When required is true, a missing function is reported as an error. When
                // it is false, a missing function is skipped silently and null is returned. Any
                // other non-function value is always reported.
                handleJsError("function '" + name + "' - not found");
            }
            return null;
        }


        V8Function v8ObjectFunction = (V8Function) object.getObject(name);

        Object result = callFunctionLow(v8ObjectFunction, object, args);

        v8ObjectFunction.release();

        return result;
    }

    public Object callFunction(V8Function v8ObjectFunction, Object... args)
    {
        return callFunctionLow(v8ObjectFunction, null, args);
    }

    /**
     * Arguments become one JS array through v8ObjectFromObject, and every handle created for it is
     * released in the finally, after the call and also when it throws. A thrown JS exception is
     * reported and gives null, and with no arguments null parameters are passed.
     */
    private Object callFunctionLow(V8Function v8ObjectFunction, V8Object thisObject,
        Object... args)
    {
        List<V8Object> v8Objects = new ArrayList<>();

        V8Array v8ObjectArray = null;

        if (args.length > 0)
            v8ObjectArray = (V8Array) v8ObjectFromObject(args, v8Objects);

        Object result;

        try
        {
            result = v8ObjectFunction.call(thisObject, v8ObjectArray);
        }
        catch (V8RuntimeException e)
        {
            handleJsError(e.toString());
            Ugi.log("", e);
            return null;
        }

        finally
        {
            // release all our temporary objects
            for (V8Object v : v8Objects)
            {
                v.release();
            }
        }
        return result;
    }

    /**
     * A null result is reported only when required, and an undefined handle is always reported. A
     * non-handle result such as an Integer gives null without a report.
     */
    public V8Object getObjectReturned(boolean required, Object result)
    {
        if (result != null)
        {
            if (result instanceof V8Object)
            {
                V8Object objectResult = (V8Object) result;
                if (!objectResult.isUndefined())
                    return objectResult;
                handleJsError("function did not return an object");
            }
        }
        else if (required)
            handleJsError("function did not return anything");

        return null;
    }

    public String getStringReturned(boolean required, Object result)
    {
        if (result != null)
        {
            if (result instanceof String)
                return (String) result;
            handleJsError("function did not return a string");
        }
        else if (required)
            handleJsError("function did not return anything");

        return null;
    }

    /**
     * Failures give false, so callers cannot tell a reported failure from a real false.
     */
    public boolean getBooleanReturned(boolean required, Object result)
    {
        if (result != null)
        {
            if (result instanceof Boolean)
                return (Boolean) result;
            handleJsError("function did not return a boolean");
        }
        else if (required)
            handleJsError("function did not return anything");

        return false;
    }

    /**
     * Only Integer results count, so a Double such as 2.5 is reported; failures give 0.
     */
    public int getIntReturned(boolean required, Object result)
    {
        if (result != null)
        {
            if (result instanceof Integer)
                return (Integer) result;
            handleJsError("function did not return an integer");
        }
        else if (required)
            handleJsError("function did not return anything");

        return 0;
    }

    // handle magic localized strings
    public String getLocalizedString(Object o)
    {
        String s = getString(o);
        if (s == null)
            return null;
        if (s.startsWith("@string/"))
        {
            String stringName = s.substring("@string/".length());

            int id = ElrolorRfidApp.app().getResources().getIdentifier(stringName, "string",
                    ElrolorRfidApp.app().getPackageName());
            if (id != 0)
            {
                return ElrolorRfidApp.app().getString(id);
            }
        }
        return s;
    }

    /**
     * Every element must be a string or the whole array is rejected with null. The handle passed
     * in is released here, so the caller must not use or release it afterwards.
     */
    public String[] getLocalizedStringArray(Object o)
    {
        V8Array a = verifyArray(o, -1, V8Value.STRING);
        if (a != null)
        {
            String[] result = new String[a.length()];
            for (int i = 0; i < a.length(); i++)
            {
                result[i] = getLocalizedString(a.getString(i));
            }
            a.release();
            return result;
        }

        return null;
    }



    // ************* Java objects associated with JS objects


    public static class AssociatedObject implements AssociatedObjectInterface
    {
        private V8Object v8Object;

        @Override
        public V8Object getV8Object() { return v8Object; }

        @Override
        public void setV8Object(V8Object object) { v8Object = object; }

        /**
         * Picks the Java class from the object's `_javaClassName` within baseClass, builds it with
         * the no-arg constructor and associates a twin handle. The caller keeps ownership of
         * v8Object. Instantiation failures are logged and give null.
         */
        public static AssociatedObject create(V8Object v8Object, Class<? extends AssociatedObject> baseClass)
        {
            Class<? extends AssociatedObject> cls = ElrolorRfidApp.javascript().getJavaClass(v8Object, baseClass);
            if (cls != null)
            {
                try
                {
                    AssociatedObject instance = cls.getDeclaredConstructor().newInstance();
                    instance.associate(v8Object.twin());
                    return instance;
                }
                catch (Exception e)
                {
                    Ugi.log("creating: " + v8Object, e);
                    return null;
                }
            }
            return null;
        }
    }

    public interface IterateJavaObjectsCallback<T extends AssociatedObjectInterface>
    {
        /**
         * Returning non-null stops iterateJavaObjects and becomes its result.
         */
        T exec(T object);
    }

    public interface AssociatedObjectInterface
    {
        V8Object getV8Object();
        void setV8Object(V8Object v8Object);

        // link the JS object to this Java object and initialize its properties
        default void associate(V8Object v8Object)
        {
            setV8Object(v8Object);
            if (v8Object != null)
            {
                jsToJavaMap.put(getV8Object(), this);
                ElrolorRfidApp.javascript().callInstanceFunction(getV8Object(), "initializeProperties", true);
            }
        }

        /**
         * Removes the map entry, releases the handle and clears the field. A second call finds the
         * field null and does nothing.
         */
        default void releaseJsObject()
        {
            if (getV8Object() != null)
            {
                jsToJavaMap.remove(getV8Object());
                getV8Object().release();
                setV8Object(null);
            }
        }
    }
}
