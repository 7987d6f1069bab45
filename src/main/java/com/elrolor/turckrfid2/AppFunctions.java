/*
 * Exposes Java features to JavaScript running in a J2V8 runtime through two proxy classes.
 * `_elrolor` covers app info, cached file I/O, HTTP requests, location, hex conversion and PD67
 * trigger-button listeners. `_elrolor_App` covers pages, dialogs, theme settings, locale, RFID
 * scans, tag reads, writes and locking, barcodes, email and pictures. Most methods convert their
 * script arguments through `ElrolorRfidApp.javascript()`, start an asynchronous operation, and
 * later call a script callback, which they then release because every V8 handle held on the Java
 * side needs its own `release()`. Single-tag operations go through `OneTagInventory`, which stops
 * the inventory before reporting. Continuous scans go through `ScanTagsInventory`, held in
 * `scanTagsInventory` so that only one runs at a time.
 */
package com.elrolor.turckrfid2;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.LocaleList;
import android.text.InputType;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.activities.LauncherActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.destination.Clipboard;
import com.elrolor.turckrfid2.destination.Email;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiBarcodeConfiguration;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagReadState;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only nested proxy classes and static helpers, with no instance state of its own, so it is
 * never instantiated for its own sake.
 */
public class AppFunctions {

    /**
     * Proxy whose public methods the script calls. Its only Java-side state is `lisenerMap`, and
     * `release` also shuts down location services.
     */
    public static class _elrolor extends Javascript.proxy {
        /**
         * Reads `versionName` of the app's own package from the package manager. Any exception,
         * such as a missing package entry, is logged and turned into an empty string instead of
         * reaching the script.
         */
        public String appVersion() {
            try {
                final PackageInfo pInfo = ElrolorRfidApp.app().getPackageManager().getPackageInfo(ElrolorRfidApp.app().getPackageName(), 0);
                return pInfo.versionName;
            } catch (Exception e) { Ugi.log("appVersion", e); return ""; }
        }

        /**
         * `super.release()` runs first, and then any location session started through
         * `startLocationServices` is stopped, so location updates end together with the proxy.
         */
        @Override protected void release() {
            super.release();
            stopLocationServices();
        }

        public boolean isPD67() {
            return Ugi.isPD67();
        }

        /**
         * Builds a fresh two-property object in the shared runtime with `width` and `height` in
         * the units `UgiUiUtil` reports, not raw pixels unless those units are pixels.
         */
        public V8Object screenSize() {
            final V8Object result = new V8Object(ElrolorRfidApp.javascript().getRuntime());
            result.add("width", UgiUiUtil.getDisplayWidthUnits());
            result.add("height", UgiUiUtil.getDisplayHeightUnits());
            return result;
        }

        /**
         * Loads and runs another script synchronously, because `getFile` is given no callback and
         * so returns at once. The result is a `File` on success; anything else is treated as the
         * failure description and reported through `handleJsError`, as is an error string returned
         * by `executeJavascript`. Nothing is thrown back to the caller.
         */
        public void include(final String filename) {
            final Object file = ElrolorRfidApp.cache().getFile(filename, Cache.CacheStrategy.AppLifetime, null);
            if (file instanceof File) {
                final String script = Util.stringFromFile((File)file);
                final String jsError = ElrolorRfidApp.javascript().executeJavascript(script, filename);
                if (jsError != null)
                    ElrolorRfidApp.javascript().handleJsError("include file: " + filename + " - " + jsError);
            } else
                ElrolorRfidApp.javascript().handleJsError("can't load include file: " + filename + " - " + file);
        }

        /**
         * Returns plain text; `readJSON` below differs only by parsing the contents.
         */
        public Object read(final String filename, final Object co, final Object wm, final Object nc) {
            return readInternal(filename, co, wm, nc, false);
        }

        public Object readJSON(final String filename, final Object co, final Object wm, final Object nc) {
            return readInternal(filename, co, wm, nc, true);
        }

        /**
         * Has two modes chosen by `co`. When `co` yields a function, the read is asynchronous, an
         * optional `wm` waiting message is shown, null is returned at once and the result goes to
         * the callback. Otherwise the read is synchronous and the contents are returned directly.
         * A truthy `nc` switches from `AppLifetime` to `NoCaching`, so the file is fetched again
         * instead of served from the cache.
         */
        private Object readInternal(final String filename, final Object co, final Object wm, final Object nc, final boolean json) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final Cache.CacheStrategy cs = ElrolorRfidApp.javascript().getBoolean(nc, false) ? Cache.CacheStrategy.NoCaching : Cache.CacheStrategy.AppLifetime;
            if (callback != null) {
                final String waitingMessage = ElrolorRfidApp.javascript().getString(wm);
                if (waitingMessage != null)
                    UgiUiUtil.showWaiting(Ugi.getSingleton().getCurrentActivity(), waitingMessage);
                // The steps run in a fixed order: hide the waiting dialog, convert the file to a
                // result, delete the file if asked, call the script, and then release both the
                // callback and any V8 result.
                ElrolorRfidApp.cache().getFile(filename, cs, (file, errorMessage, deleteCachedFileAfterCallback) -> {
                    if (waitingMessage != null)
                        UgiUiUtil.hideWaiting();
                    // Conversion has to happen before the delete below, because
                    // `getReturnFromObject` reads the file's contents from disk.
                    final Object resultToReturn = getReturnFromObject(file, json);
                    if (deleteCachedFileAfterCallback) {
                        file.delete();
                    }
                    ElrolorRfidApp.javascript().callFunction(callback, resultToReturn);
                    callback.release();
                    // With `json` set, the result can be a V8 object created by `parseJSONString`.
                    // It is released only after the script has used it, and a plain string result
                    // is left alone.
                    ElrolorRfidApp.javascript().releaseIfV8Object(resultToReturn);
                });
            } else {
                // In the synchronous path `getFile` gives a `File` or an error `String`. The error
                // is only logged, so the script receives null rather than the message.
                final Object result = ElrolorRfidApp.cache().getFile(filename, cs, null);
                if (result instanceof String)
                    Ugi.log("error reading file: " + filename + ": " + result);
                return getReturnFromObject(result, json);
            }
            return null;
        }

        /**
         * Anything that is not a `File`, including error strings and null, maps to null. A file is
         * read fully into a string and, when `json` is set, parsed into a runtime value.
         */
        private Object getReturnFromObject(final Object result, final boolean json) {
            if (result instanceof File) {
                final String contents = Util.stringFromFile((File) result);
                if (json)
                    return ElrolorRfidApp.javascript().parseJSONString(contents);
                else
                    return contents;
            }
            return null;
        }

        /**
         * Non-string content is stringified first. putFile's return value comes back at once in
         * both paths, and with a callback the script also gets the error message, or null, when
         * the write finishes.
         */
        public String write(final String filename, final Object content, final Object co, final Object wm) {
            String contentString;
            if (content instanceof String)
                contentString = (String)content;
            else
                contentString = ElrolorRfidApp.javascript().stringify(content, false);
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            if (callback != null) {
                final String waitingMessage = ElrolorRfidApp.javascript().getString(wm);
                if (waitingMessage != null)
                    UgiUiUtil.showWaiting(Ugi.getSingleton().getCurrentActivity(), waitingMessage);
                // The callback is released right after its single call, so each write accepts
                // exactly one completion from `putFile`.
                return ElrolorRfidApp.cache().putFile(filename, contentString, (String errorMessage) -> {
                    if (waitingMessage != null)
                        UgiUiUtil.hideWaiting();
                    ElrolorRfidApp.javascript().callFunction(callback, errorMessage);
                    callback.release();
                });
            } else {
                return ElrolorRfidApp.cache().putFile(filename, contentString, null);
            }
        }

        /**
         * The file operations below pass straight to the cache object, which resolves names
         * against its own file base.
         */
        public void deleteFile(final String filename) {
            ElrolorRfidApp.cache().deleteFile(filename);
        }

        public int fileSize(final String filename) {
            return ElrolorRfidApp.cache().fileSize(filename);
        }

        public boolean fileExists(final String filename) {
            // Relies on `fileSize` returning -1 for a missing file, so an existing zero-length
            // file still reports true.
            return ElrolorRfidApp.cache().fileSize(filename) != -1;
        }

        /**
         * Uses the same rule as `write`: strings are appended as they are, and any other value is
         * stringified first, so appending `{a:1}` adds its JSON text.
         */
        public void appendFile(final String filename, final Object text) {
            final String textString = (text instanceof String) ? (String)text : ElrolorRfidApp.javascript().stringify(text, false);
            ElrolorRfidApp.cache().appendFile(filename, textString);
        }

        /**
         * Returns the cache's success flag and makes no check of its own for an existing target
         * name.
         */
        public boolean renameFile(final String filename1, final String filename2) {
            return ElrolorRfidApp.cache().renameLocalFile(filename1, filename2);
        }

        /**
         * Copies the names into a new script array in the order `listLocalFiles` returns them; an
         * empty directory gives an empty array.
         */
        public V8Array listFiles(final String dir) {
            final String[] list = ElrolorRfidApp.cache().listLocalFiles(dir);
            final V8Array result = new V8Array(ElrolorRfidApp.javascript().getRuntime());
            for (final String s : list)
                result.push(s);
            return result;
        }

        /**
         * GET and POST pass `needBody` true, so their callbacks receive the response text ahead of
         * the code, message and headers.
         */
        public void urlGet(final String url, final Object co, final Object wm, final Object contentType) {
            urlCommon(url, "GET", null, co, wm, contentType, true);
        }

        public void urlPost(final String url, final Object body, final Object co, final Object wm, final Object contentType) {
            urlCommon(url, "POST", body, co, wm, contentType, true);
        }

        /**
         * PUT and DELETE pass `needBody` false, so their callbacks start with the response code
         * and never see the body text.
         */
        public void urlPut(final String url, final Object body, final Object co, final Object wm, final Object contentType) {
            urlCommon(url, "PUT", body, co, wm, contentType, false);
        }

        /**
         * DELETE sends no body and no content type.
         */
        public void urlDelete(final String url, final Object co, final Object wm) {
            urlCommon(url, "DELETE", null, co, wm, null, false);
        }

        /**
         * Shared request path. A string body is sent as it is and any other non-null body is
         * stringified first, then encoded as UTF-8 bytes. The timeout comes from the `UgiServer`
         * singleton. The waiting message and the request itself happen even without a callback;
         * the response is then simply dropped.
         */
        private void urlCommon(final String url, final String method, final Object body, final Object co, final Object wm, final Object contentType, final boolean needBody) {
            byte[] bodyBytes = null;
            if (body != null) {
                final String bodyAsString;
                if (body instanceof String)
                    bodyAsString = (String)body;
                else
                    bodyAsString = ElrolorRfidApp.javascript().stringify(body, false);
                bodyBytes = Util.utf8StringToBytes(bodyAsString);
            }
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final String contentTypeString = (contentType != null) ? ElrolorRfidApp.javascript().getString(contentType) : null;
            final String waitingMessage = ElrolorRfidApp.javascript().getString(wm);
            if (waitingMessage != null)
                UgiUiUtil.showWaiting(Ugi.getSingleton().getCurrentActivity(), waitingMessage);
            // The response lambda runs once per request, so it owns the callback and releases it
            // after the one call.
            Util.loadUrlToByteArray(url, method, bodyBytes, contentTypeString, UgiServer.getSingleton().getTimeoutSeconds(), (byte[] responseBytes, int responseCode, String responseMessage, Map<String, List<String>> responseHeaders) -> {
                if (waitingMessage != null)
                    UgiUiUtil.hideWaiting();
                if (callback != null) {
                    // Multi-valued headers are flattened to their first value only, and empty
                    // value lists are skipped. For example, two `Set-Cookie` values reach the
                    // script as just the first one.
                    final Map<String, String> headers = new HashMap<>();
                    if (responseHeaders != null) {
                        for (final Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                            final List<String> value = entry.getValue();
                            if (value.size() > 0)
                                headers.put(entry.getKey(), value.get(0));
                        }
                    }
                    if (needBody) {
                        // Bytes are decoded with the platform default charset, which is UTF-8 on
                        // Android. A null body stays null, so the script can tell no body apart
                        // from an empty string.
                        final String stringContent = (responseBytes != null) ? new String(responseBytes) : null;
                        ElrolorRfidApp.javascript().callFunction(callback, stringContent, responseCode, responseMessage, headers);
                    } else {
                        ElrolorRfidApp.javascript().callFunction(callback, responseCode, responseMessage, headers);
                    }
                    callback.release();
                }
            });
        }

        /**
         * Asks for location permission first, and without it the callback gets false. accuracy
         * defaults to 100 and is passed to UgiLocation unchanged.
         */
        public void startLocationServices(final Object co, final Object wm, final Object accuracy) {
            // Both values are read before the permission prompt, so they are ready when the
            // asynchronous permission answer comes back.
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final int desiredAccuracy = ElrolorRfidApp.javascript().getInt(accuracy, UgiLocation.DEFAULT_DESIRED_ACCURACY_METERS);
            ElrolorRfidActivity.getCurrentElrolorRfidActivity().requestLocationPermission((boolean grantedOrAlreadyHave) -> {
                if (grantedOrAlreadyHave) {
                    final String waitingMessage = ElrolorRfidApp.javascript().getString(wm);
                    if (waitingMessage != null)
                        UgiUiUtil.showWaiting(Ugi.getSingleton().getCurrentActivity(), waitingMessage, UgiLocation::cancelStartLocationServices);
                    // The first lambda handles the final result; the second receives progress text
                    // and shows it under the waiting message. For example, `wm` "Locating" with
                    // status "searching" displays "Locating\nsearching".
                    UgiLocation.startLocationServices(desiredAccuracy, (started) -> {
                        if (waitingMessage != null)
                            UgiUiUtil.hideWaiting();
                        if (callback != null) {
                            ElrolorRfidApp.javascript().callFunction(callback, started);
                            callback.release();
                        }
                    }, (status) -> {
                        if (waitingMessage != null)
                            UgiUiUtil.updateWaiting(waitingMessage + "\n" + status);
                    });
                } else if (callback != null) {
                    ElrolorRfidApp.javascript().callFunction(callback, false);
                    callback.release();
                }
            });
        }

        public void stopLocationServices() {
            UgiLocation.stopLocationServices();
        }

        public boolean isLocationServicesStarted() {
            return UgiLocation.isLocationServicesStarted();
        }

        /**
         * Reads the location `UgiLocation` holds now and does not wait for a fresh fix.
         */
        public V8Object getLocation() {
            return jsLocationFromLocation(UgiLocation.getLocation());
        }

        /**
         * Copies the four values into a new script object. As with Android `Location`, latitude
         * and longitude are in degrees and altitude and accuracy are in meters.
         */
        private V8Object jsLocationFromLocation(final Location loc)
        {
            final V8Object result = new V8Object(ElrolorRfidApp.javascript().getRuntime());
            result.add("latitude", loc.getLatitude());
            result.add("longitude", loc.getLongitude());
            result.add("altitude", loc.getAltitude());
            result.add("accuracy", loc.getAccuracy());
            return result;
        }

        /**
         * Encodes the text as UTF-8 before hex-encoding it, so "A" becomes the single byte 0x41
         * and yields two hex digits, while a two-byte UTF-8 character yields four.
         */
        public String stringToHexString(final String s) {
            return Util.byteArrayToHexString(Util.utf8StringToBytes(s));
        }

        /**
         * Inverse of `stringToHexString`: the hex is parsed to bytes and decoded as UTF-8.
         */
        public String hexStringToString(final String hex) {
            return Util.byteArrayToUTF8String(Util.hexStringToByteArray(hex));
        }

        /**
         * Pairs the script function with the `Ugi` listener wrapping it, so a single key can later
         * unregister the one and release the other.
         */
        private static class PD67ListenerInfo {
            V8Function jsListner;
            Ugi.PD67TriggerButtonChangedListener ugiListener;
        }

        /**
         * Per-proxy registry from the string keys returned to the script to their listeners.
         * Entries leave it only through `removeOnPD67TriggerButtonChangedListener`.
         */
        private Map<String, PD67ListenerInfo> lisenerMap = new HashMap<>();

        /**
         * Registers a `Ugi` trigger listener that forwards each pressed or released change to the
         * script as a boolean, and returns a timestamp-based key the script keeps for removal.
         */
        public String addOnPD67TriggerButtonChangedListener(final Object lf) {
            final PD67ListenerInfo listenerInfo = new PD67ListenerInfo();
            listenerInfo.jsListner = ElrolorRfidApp.javascript().getFunction(lf, true);
            listenerInfo.ugiListener = Ugi.getSingleton().addOnPD67TriggerButtonChangedListener((boolean pressed) -> {
                ElrolorRfidApp.javascript().callFunction(listenerInfo.jsListner, pressed);
            });
            // A key taken by a listener added in the same millisecond moves on to the next free one.
            long keyTime = System.currentTimeMillis();
            // For example, if "1700" is already in the map, the key becomes "1701", and "1702" if
            // that is taken too.
            while (lisenerMap.containsKey(Long.toString(keyTime)))
                keyTime++;
            final String key = Long.toString(keyTime);
            lisenerMap.put(key, listenerInfo);
            return key;
        }

        /**
         * An unknown or already removed key finds nothing and is ignored; a known key both
         * unregisters the `Ugi` listener and releases the script function.
         */
        public void removeOnPD67TriggerButtonChangedListener(final String key) {
            final PD67ListenerInfo listenerInfo = lisenerMap.remove(key);
            if (listenerInfo != null) {
                Ugi.getSingleton().removeOnPD67TriggerButtonChangedListener(listenerInfo.ugiListener);
                listenerInfo.jsListner.release();
            }
        }

        /**
         * Fixed values the script can use to adapt to the host.
         */
        public int javascriptApiVersion() {
            return 1;
        }

        public String platform() {
            return "android";
        }
    }

    /**
     * Maps a script name to Android input type flags. Adding the flags gives the same result as
     * OR-ing them, because each one uses separate bits. A null name falls back to plain text
     * silently, while an unknown name is reported as a script error and then falls out of the
     * switch to the same plain-text value.
     */
    public static int getInputType(final String inputType) {
        if (inputType != null) {
            switch (inputType) {
                case "text":
                    return InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                case "textNoAutoCorrect":
                    return InputType.TYPE_CLASS_TEXT;
                case "number":
                    return InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL;
                case "emailAddress":
                    return InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                case "url":
                    return InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_URI;
                default:
                    ElrolorRfidApp.javascript().handleJsError("Unknown input type: " + inputType);
            }
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Null options give the default distance inventory with none of the adjustments below.
     * Otherwise the inventory type is chosen from the HF setting (from app settings, not options),
     * `maxTagsToFind` and `geigerMode`. Traced: non-HF with `maxTagsToFind` 1 gives `SINGLE_FIND`;
     * non-HF with 0 and `geigerMode` true gives `LOCATE_DISTANCE`; HF with 5 gives `HF_INVENTORY`.
     * `geigerMode` is ignored whenever a single find is chosen.
     */
    public static UgiRfidConfiguration getRfidConfiguration(final V8Object options) {
        if (options == null)
            return UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE);
        else {
            final int maxTagsToFind = ElrolorRfidApp.javascript().getInt(options, "maxTagsToFind", 0);
            final boolean geigerMode = ElrolorRfidApp.javascript().getBoolean(options, "geigerMode", false);
            final boolean hfMode = ElrolorRfidApp.settings().hf;
            final boolean singleFind = (maxTagsToFind == 1);
            final UgiRfidConfiguration config = UgiRfidConfiguration.forInventoryType(
                    hfMode
                            ? (singleFind
                            ? UgiRfidConfiguration.InventoryTypes.HF_SINGLE_FIND
                            : UgiRfidConfiguration.InventoryTypes.HF_INVENTORY)
                            : (singleFind
                            ? UgiRfidConfiguration.InventoryTypes.SINGLE_FIND
                            : (geigerMode
                            ? UgiRfidConfiguration.InventoryTypes.LOCATE_DISTANCE
                            : UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE)));
            // HF has no locate type in the choice above, so geiger mode there turns on
            // repeated-find reports and the geiger-counter sound instead.
            if (hfMode && !singleFind && geigerMode) {
                config.reportSubsequentFinds = true;
                config.soundType = UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER;
            }
            config.volume = ElrolorRfidApp.settings().volume;
            // `power` is a fraction of full power, defaulting to 1.0. All three power levels are
            // scaled alike, which keeps their order.
            final double power = ElrolorRfidApp.javascript().getDouble(options, "power", 1.0);
            config.minPowerLevel = adjustPowerValue(config.minPowerLevel, power);
            config.maxPowerLevel = adjustPowerValue(config.maxPowerLevel, power);
            config.initialPowerLevel = adjustPowerValue(config.initialPowerLevel, power);

            // The offset key is passed as null, so only min and max are read. When the keys are
            // absent the result is null and the configuration's own byte ranges stay in place.
            final int[] userRange = ElrolorRfidApp.javascript().getMinMaxOffset(options, "readUserMemoryMin", "readUserMemoryMax", null);
            if (userRange != null) {
                config.minUserBytes = userRange[0];
                config.maxUserBytes = userRange[1];
            }
            final int[] tidRange = ElrolorRfidApp.javascript().getMinMaxOffset(options, "readTidMemoryMin", "readTidMemoryMax", null);
            if (tidRange != null) {
                config.minTidBytes = tidRange[0];
                config.maxTidBytes = tidRange[1];
            }
            // Unlike the byte ranges, these three settings always overwrite the configuration,
            // with defaults of 0, false and false.
            config.maxRoundsPerSecond =  ElrolorRfidApp.javascript().getInt(options, "maxRoundsPerSecond", 0);
            config.reportRssi = ElrolorRfidApp.javascript().getBoolean(options, "rssi", false);
            config.detailedPerReadData = ElrolorRfidApp.javascript().getBoolean(options, "detailedPerReadData", false);
            return config;
        }
    }

    /**
     * Interpolates linearly between the minimum allowed level and the manufacturer's level. For
     * example, with a minimum of 10, a level of 30 and a fraction of 0.5, the result is 10 + 20 ×
     * 0.5 = 20. A fraction of 1 keeps 30 and 0 gives 10. The fraction is not clamped here, so 1.5
     * would give 40.
     */
    private static double adjustPowerValue(final double manufacturerValue, final double percentOfFullPower) {
        final double minPowerValue = UgiRfidConfiguration.getMinAllowablePowerLevel();
        return minPowerValue + ((manufacturerValue - minPowerValue) * percentOfFullPower);
    }

    /**
     * Second proxy. Its instance fields track the last dialog, the running scan and the waiting
     * dialog's cancel callback, and `languages` is shared by every instance.
     */
    public static class _elrolor_App extends Javascript.proxy {
        /**
         * Handle of the most recent dialog from `showOk`, `showOkCancel`, `showChoices`,
         * `showMenu` or `showTextInput`; toasts and waiting dialogs are not stored here.
         */
        private Object lastUIShown;
        /**
         * Non-null only while a scan started by `scanTags` runs. The scan's completion runnable
         * sets it back to null, and `scanTags` uses it to refuse a second concurrent scan.
         */
        private ScanTagsInventory scanTagsInventory;
        /**
         * Cancel callback of the waiting dialog opened by `showWaiting`, kept in a field so that
         * `hideWaiting` can release it.
         */
        private V8Function waitingCompletion;

        public String getFileBase() {
            return ElrolorRfidApp.cache().getFileBase();
        }

        public void setFileBase(final String fileBase) {
            ElrolorRfidApp.cache().setFileBase(fileBase);
        }

        /**
         * Returns whatever page object `ElrolorRfidActivity` reports as current.
         */
        public V8Object getCurrentPage() {
            return ElrolorRfidActivity.getCurrentPageV8Object();
        }

        /**
         * The page class must resolve to a ElrolorRfidActivity subclass, or nothing happens. A twin
         * is passed because the activity starts later, after waitForFirstActivity.
         */
        public void showPage(final V8Object v8PageClass, final V8Object co) {
            final Class<? extends UgiUiActivity> pageClass = ElrolorRfidApp.javascript().getJavaClass(v8PageClass, ElrolorRfidActivity.class);
            if (pageClass != null) {
                final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
                final UgiUiActivity.StartActivityWithTransitionCompletion completion = (callback != null) ? (final String status) -> {
                    ElrolorRfidApp.javascript().callFunction(callback, status);
                    callback.release();
                } : null;
                // Taken before the deferred lambda runs, because that lambda and the activity it
                // starts need their own handle to the page class.
                final V8Object twin = v8PageClass.twin();
                Ugi.getSingleton().waitForFirstActivity(() -> {
                    final UgiUiActivity currentActivity = (UgiUiActivity)Ugi.getSingleton().getCurrentActivity();
                    // The launcher screen is replaced without an animation, while any other
                    // activity animates into the new page.
                    if (currentActivity instanceof LauncherActivity)
                        currentActivity.startActivityWithoutTransition(pageClass, twin, completion);
                    else
                        currentActivity.startActivityWithTransition(pageClass, twin, completion);
                });
            }
        }

        /**
         * Both entry points share `showUrlOrHtmlPage`, passing null for whichever source they
         * lack.
         */
        public void showHtmlPage(final String html, final Object co) {
            showUrlOrHtmlPage(null, html, co);
        }

        public void showUrlPage(final String url, final Object co) {
            showUrlOrHtmlPage(url, null, co);
        }

        /**
         * The activity decides when the page is finished and then runs the lambda, which calls a
         * supplied callback with no arguments and releases it.
         */
        public void showUrlOrHtmlPage(final String url, final String html, final Object co) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            ElrolorRfidActivity.getCurrentElrolorRfidActivity().showUrlOrHtmlPage(url, html, () -> {
                if (callback != null) {
                    ElrolorRfidApp.javascript().callFunction(callback);
                    callback.release();
                }
            });
        }

        /**
         * An empty action does nothing. "app" is handed to `InvokeViaUrl.parseApp`, and "scan"
         * unwinds the activity stack toward `ScanActivity`. Any other action shows an error dialog
         * with the action inserted into the localized format, so "foo" appears in the message.
         * `action` must be non-null, since its length is read first.
         */
        public void handleLaunchParameters(final String action, final String path, final V8Object v8LaunchParameters) {
            if (action.length() > 0) {
                switch (action) {
                    case "app":
                        InvokeViaUrl.parseApp(path, v8LaunchParameters);
                        break;

                    case "scan": {
                        // A twin is kept because the parameters are used later, after the activity
                        // stack has unwound. Each branch of the lambda releases it once.
                        final V8Object twin = v8LaunchParameters.twin();
                        UgiUiActivity.finishToRootOrSpecificActivity(ScanActivity.class, () -> {
                            // An existing `ScanActivity` that ends up on top handles the
                            // parameters itself. Otherwise the script app's `showScanPage` is
                            // asked to open a scan page with the same action, path and parameters.
                            if (Ugi.getSingleton().getCurrentActivity() instanceof ScanActivity) {
                                ((ScanActivity)Ugi.getSingleton().getCurrentActivity()).handleLaunchParameters(action, path, twin);
                                twin.release();
                            } else {
                                ElrolorRfidApp.javascript().callInstanceFunction(ElrolorRfidApp.javascript().getApp(), "showScanPage", true, false, action, path, twin);
                                twin.release();
                            }
                        });
                        break;
                    }

                    default:
                        UgiUiUtil.showOk(Ugi.getSingleton().getCurrentActivity(), ElrolorRfidApp.app().getString(R.string.InvokeViaUrlErrorTitle), String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadAction), action));
                        break;
                }
            }
        }

        /**
         * Reports the reader connection state from the `Ugi` singleton at the moment of the call.
         */
        public boolean getIsConnected() {
            return Ugi.getSingleton().isConnected();
        }

        /**
         * A one-shot timer on the main thread that calls and then releases the callback after
         * `msec` milliseconds. No handle is returned, so it cannot be cancelled.
         */
        public void setTimeout(final int msec, final V8Object co) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            Util.runOnMainThreadDelayed(msec, () -> {
                ElrolorRfidApp.javascript().callFunction(callback);
                callback.release();
            });
        }

        /**
         * Clipboard access is delegated to `Clipboard`, which handles the platform calls.
         */
        public String getClipboard() {
            return Clipboard.pasteFromClipboard();
        }

        public void setClipboard(final String value) {
            Clipboard.copyToClipboard(value);
        }

        /**
         * This and the following getter and setter pairs pass straight through to the application
         * object, which stores the theme and title-bar settings.
         */
        public String getThemeColor() {
            return ElrolorRfidApp.app().getThemeColor();
        }
        public void setThemeColor(final String themeColor) {
            ElrolorRfidApp.app().setThemeColor(themeColor);
        }

        public String getTextColorOnThemeColor() {
            return ElrolorRfidApp.app().getTextColorOnThemeColor();
        }
        public void setTextColorOnThemeColor(final String textColorOnThemeColor) {
            ElrolorRfidApp.app().setTextColorOnThemeColor(textColorOnThemeColor);
        }

        public boolean getTitleViewUseBackgroundBasedOnThemeColor() {
            return ElrolorRfidApp.app().getTitleViewUseBackgroundBasedOnThemeColor();
        }
        public void setTitleViewUseBackgroundBasedOnThemeColor(final boolean useBackgroundBasedOnThemeColor) {
            ElrolorRfidApp.app().setTitleViewUseBackgroundBasedOnThemeColor(useBackgroundBasedOnThemeColor);
        }

        public boolean getTitleViewHideBatteryStatusIndicator() {
            return ElrolorRfidApp.app().getTitleViewHideBatteryStatusIndicator();
        }
        public void setTitleViewHideBatteryStatusIndicator(final boolean hideBatteryStatusIndicator) {
            ElrolorRfidApp.app().setTitleViewHideBatteryStatusIndicator(hideBatteryStatusIndicator);
        }

        public String getButtonColor() {
            return ElrolorRfidApp.app().getButtonColor();
        }
        public void setButtonColor(final String buttonColor) {
            ElrolorRfidApp.app().setButtonColor(buttonColor);
        }

        public String getButtonPressedColor() {
            return ElrolorRfidApp.app().getButtonPressedColor();
        }
        public void setButtonPressedColor(final String buttonPressedColor) {
            ElrolorRfidApp.app().setButtonPressedColor(buttonPressedColor);
        }

        public String getTextColorOnBackground() {
            return ElrolorRfidApp.app().getTextColorOnBackground();
        }
        public void setTextColorOnBackground(final String textColorOnBackground) {
            ElrolorRfidApp.app().setTextColorOnBackground(textColorOnBackground);
        }

        /**
         * Clears the stored handle after hiding, so a second call does nothing until another
         * dialog is shown.
         */
        public void hideLastUIShown() {
            if (lastUIShown != null) {
                UgiUiUtil.hideUI(lastUIShown);
                lastUIShown = null;
            }
        }

        /**
         * Arguments become Java strings and a function handle right away, and the dialog waits in
         * `waitForFirstActivity` until an activity exists. An absent button text becomes "", which
         * is handed on to `showOk` unchanged.
         */
        public void showOk(final Object oTitle, final Object oMessage, final V8Object co, final Object oButtonText) {
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final String message = ElrolorRfidApp.javascript().getString(oMessage);
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final String buttonText = ElrolorRfidApp.javascript().getString(oButtonText, "");

            Ugi.getSingleton().waitForFirstActivity(() -> {
                // The handle is saved so that `hideLastUIShown` can close this dialog from script.
                lastUIShown = UgiUiUtil.showOk(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), title, message, buttonText, () -> {
                    if (callback != null) {
                        ElrolorRfidApp.javascript().callFunction(callback);
                        callback.release();
                    }
                });
            });
        }

        /**
         * Each button runs only its own callback, but releases both handles, because the other
         * button's callback can no longer be called once the dialog has been answered.
         */
        public void showOkCancel(final Object oTitle, final Object oMessage, final V8Object co1, final V8Object co2, final Object oOkText, final Object oCancelText) {
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final String message = ElrolorRfidApp.javascript().getString(oMessage);
            final V8Function okCallback = ElrolorRfidApp.javascript().getFunction(co1, true);
            final V8Function cancelCallback = ElrolorRfidApp.javascript().getFunction(co2, true);
            final String okText = ElrolorRfidApp.javascript().getString(oOkText, "");
            final String cancelText = ElrolorRfidApp.javascript().getString(oCancelText, "");

            Ugi.getSingleton().waitForFirstActivity(() -> {
                lastUIShown = UgiUiUtil.showOkCancel(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), title, message, okText, cancelText,
                        () -> {
                            if (okCallback != null)
                                ElrolorRfidApp.javascript().callFunction(okCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(okCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        },
                        () -> {
                            if (cancelCallback != null)
                                ElrolorRfidApp.javascript().callFunction(cancelCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(okCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        });
            });
        }

        /**
         * Fire-and-forget: no callback is taken and no handle is stored in `lastUIShown`.
         */
        public void showToast(final Object oTitle, final Object oMessage) {
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final String message = ElrolorRfidApp.javascript().getString(oMessage);
            Ugi.getSingleton().waitForFirstActivity(() -> {
                UgiUiUtil.showToast(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), title, message);
            });
        }

        /**
         * The cancel lambda reads `waitingCompletion` when the cancel happens, not when the dialog
         * is shown, so it uses whatever handle the field holds at that moment.
         */
        public void showWaiting(final String message, final V8Object co) {
            waitingCompletion = ElrolorRfidApp.javascript().getFunction(co, true);
            Ugi.getSingleton().waitForFirstActivity(() -> UgiUiUtil.showWaiting(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), message, (waitingCompletion != null) ? () -> {
                ElrolorRfidApp.javascript().callFunction(waitingCompletion);
                waitingCompletion.release();
            } : null));
        }

        public void updateWaiting(final String message) {
            UgiUiUtil.updateWaiting(message);
        }

        /**
         * Releases any pending cancel callback and clears the field, so that handle is not
         * released a second time later.
         */
        public void hideWaiting() {
            UgiUiUtil.hideWaiting();
            ElrolorRfidApp.javascript().releaseIfV8Object(waitingCompletion);
            waitingCompletion = null;
        }

        /**
         * Takes three callbacks. `co0` receives the final choice. `co1` is called for each item
         * click and must call its extra function argument to let the dialog go on. `co2` runs on
         * cancel. The selected index defaults to -1, and the dialog is cancelable unless told
         * otherwise.
         */
        public void showChoices(final Object oTitle, final V8Object oChoices, final V8Object co0, final Object oSelectedIndex,
                                final Object oMessage, final Object oCancelText, final Object oCancelable, final V8Object co1, final V8Object co2) {
            final String[] choices = ElrolorRfidApp.javascript().getLocalizedStringArray(oChoices);
            final int selectedIndex = ElrolorRfidApp.javascript().getInt(oSelectedIndex, -1);
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final String message = ElrolorRfidApp.javascript().getString(oMessage);
            final String cancelText = ElrolorRfidApp.javascript().getString(oCancelText, "");
            final boolean cancelable = ElrolorRfidApp.javascript().getBoolean(oCancelable, true);
            final V8Function selectedIndexCallback = ElrolorRfidApp.javascript().getFunction(co0, true);
            final V8Function itemCallback = ElrolorRfidApp.javascript().getFunction(co1, true);
            final V8Function cancelCallback = ElrolorRfidApp.javascript().getFunction(co2, true);

            Ugi.getSingleton().waitForFirstActivity(()-> {
                lastUIShown = UgiUiUtil.showChoices(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), choices, selectedIndex, title, message, cancelText, cancelable,
                        (Integer clickedIndex, String clickedItemText) -> {
                            if (selectedIndexCallback != null)
                                ElrolorRfidApp.javascript().callFunction(selectedIndexCallback, clickedIndex, clickedItemText);
                            ElrolorRfidApp.javascript().releaseIfV8Object(selectedIndexCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(itemCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        },
                        (Integer clickedIndex, String clickedItemText, Runnable completion) -> {
                            if (itemCallback != null) {
                                ElrolorRfidApp.javascript().callFunction(itemCallback, clickedIndex, clickedItemText, new JavaCallback() {
                                    public Object invoke(final V8Object thisObject, final V8Array parameters) {
                                        completion.run();
                                        return null;
                                    }
                                });
                            } else {
                                completion.run();
                            }
                        },
                        () -> {
                            if (cancelCallback != null)
                                ElrolorRfidApp.javascript().callFunction(cancelCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(selectedIndexCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(itemCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        }
                );
            });
        }

        /**
         * Script handlers for the menu on screen, stored by position. `callMenuHandler` releases
         * them and empties the list after any selection or cancel.
         */
        private List<V8Function> menuHandlers = new ArrayList<>();

        /**
         * Index -1 means no handler runs, as on cancel. In both cases every stored handler is
         * released and the list is cleared for the next menu.
         */
        private void callMenuHandler(final int index) {
            if (index != -1) {
                ElrolorRfidApp.javascript().callFunction(menuHandlers.get(index));
            }
            for (final V8Function handler : menuHandlers)
                ElrolorRfidApp.javascript().releaseIfV8Object(handler);
            menuHandlers.clear();
        }

        /**
         * `oItems` is a flat array of alternating text and function. For example, ["Edit", f1,
         * "Delete", f2] gives two entries. An entry whose second slot is not a function is left
         * out, so ["A", 0, "B", g] gives only "B", stored at index 0.
         */
        public void showMenu(final Object oTitle, final V8Object oItems, final V8Object cancel) {
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final V8Function cancelCallback = ElrolorRfidApp.javascript().getFunction(cancel, true);

            final V8Array items = ElrolorRfidApp.javascript().verifyArray(oItems, -1, -1);
            if (items != null) {
                final Collection<UgiUiUtil.MenuTitleAndHandler> handlers = new ArrayList<>();
                for (int i=0; i<items.length(); i+=2) {
                    final String text = ElrolorRfidApp.javascript().getString(items.get(i));
                    final V8Function handler = ElrolorRfidApp.javascript().getFunction(items, i+1, true);
                    if (handler != null) {
                        final int handlerIndex = menuHandlers.size();
                        menuHandlers.add(handler);
                        // Each menu entry captures its own index. Choosing an entry runs that
                        // handler, releases all handlers, and also releases the cancel callback,
                        // which can no longer fire.
                        handlers.add(new UgiUiUtil.MenuTitleAndHandler(text, () -> {
                            callMenuHandler(handlerIndex);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        }));
                    }
                }

                Ugi.getSingleton().waitForFirstActivity(() -> {
                    lastUIShown = UgiUiUtil.showMenu(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), title,
                            () -> {
                                // Cancel releases the item handlers before calling the cancel
                                // callback, and releases the cancel callback afterwards.
                                callMenuHandler(-1);
                                if (cancelCallback != null)
                                    ElrolorRfidApp.javascript().callFunction(cancelCallback);
                                ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                            },
                            handlers.toArray(new UgiUiUtil.MenuTitleAndHandler[handlers.size()])
                    );
                });
            }
        }

        /**
         * The input type name goes through `getInputType`, so an unknown name is reported and
         * falls back to plain text. Submit and cancel each release all three callbacks. The
         * validator runs on each check and is never released by itself.
         */
        public void showTextInput(final Object oTitle, final V8Object co0, final Object oMessage, final Object oHint, final Object oInputType,
                                  final Object oText, final Object oButton, final Object oIsPassword,
                                  final V8Object co1, final V8Object co2) {
            final String title = ElrolorRfidApp.javascript().getString(oTitle);
            final String message = ElrolorRfidApp.javascript().getString(oMessage);
            final String hint = ElrolorRfidApp.javascript().getString(oHint);
            final int inputType = getInputType(ElrolorRfidApp.javascript().getString(oInputType));
            final String defaultButtonText = ElrolorRfidApp.javascript().getString(oButton);
            final boolean isPassword = ElrolorRfidApp.javascript().getBoolean(oIsPassword, false);
            final String initialText = ElrolorRfidApp.javascript().getString(oText, "");
            final V8Function submitCallback = ElrolorRfidApp.javascript().getFunction(co0, true);
            final V8Function textValidatorCallback = ElrolorRfidApp.javascript().getFunction(co1, true);
            final V8Function cancelCallback = ElrolorRfidApp.javascript().getFunction(co2, true);

            Ugi.getSingleton().waitForFirstActivity(() -> {
                lastUIShown = UgiUiUtil.showTextInput(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), title, message, defaultButtonText, initialText, inputType, null, isPassword,
                        (String text, Boolean isPasswordUnmasked) -> {
                            if (submitCallback != null)
                                ElrolorRfidApp.javascript().callFunction(submitCallback, text, isPasswordUnmasked);
                            ElrolorRfidApp.javascript().releaseIfV8Object(submitCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(textValidatorCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        },
                        () -> {
                            if (cancelCallback != null)
                                ElrolorRfidApp.javascript().callFunction(cancelCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(submitCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(textValidatorCallback);
                            ElrolorRfidApp.javascript().releaseIfV8Object(cancelCallback);
                        },
                        (String text) -> {
                            if (textValidatorCallback != null) {
                                final Object returnValue = ElrolorRfidApp.javascript().callFunction(textValidatorCallback, text);
                                return ElrolorRfidApp.javascript().getBooleanReturned(true, returnValue);
                            } else {
                                return true;
                            }
                        }
                );
            });
        }

        /**
         * Looks up a string resource by name at run time. An unknown name gives resource id 0, for
         * which Android's `getString` throws `Resources.NotFoundException`.
         */
        public String getLocalizedAppString(final String name) {
            final int resourceId = ElrolorRfidApp.app().getResources().getIdentifier(name, "string", ElrolorRfidApp.app().getPackageName());
            return ElrolorRfidApp.app().getString(resourceId);
        }

        /**
         * Keeps only the part of the locale before the first underscore, so "en_US" gives "en" and
         * a bare "fr" stays "fr".
         */
        public String getLocale() {
            final String s = ElrolorRfidApp.app().getResources().getConfiguration().locale.toString();
            final int underscore = s.indexOf('_');
            return (underscore != -1) ? s.substring(0, underscore) : s;
        }

        /**
         * Returns the whole locale string, such as "en_US", with the underscore kept.
         */
        public String getLanguage() {
            return ElrolorRfidApp.app().getResources().getConfiguration().locale.toString();
        }

        /**
         * Static, so the list is shared by all proxy instances and lasts for the process. It is
         * filled by the first `getLanguages` call or replaced by `setLanguages`.
         */
        private static final List<String> languages = new ArrayList<>();

        /**
         * Fills the list only while it is empty. From Android N on, all configured locales are
         * taken in preference order; earlier versions supply only the primary locale. Underscores
         * become hyphens, so "en_US" is returned as "en-US". Each call builds a new script array
         * from the list.
         */
        public V8Object getLanguages() {
            if (languages.size() == 0) {
                final List<Locale> locales = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final LocaleList localeList = ElrolorRfidApp.app().getResources().getConfiguration().getLocales();
                    for (int i=0; i<localeList.size(); ++i)
                        locales.add(localeList.get(i));
                } else {
                    locales.add(ElrolorRfidApp.app().getResources().getConfiguration().locale);
                }
                for (final Locale locale : locales) {
                    languages.add(locale.toString().replaceAll("_", "-"));
                }
            }
            final V8Array result = new V8Array(ElrolorRfidApp.javascript().getRuntime());
            for (final String lang : languages)
                result.push(lang);
            return result;
        }

        public void setLanguages(final Object ol) {
            // The local name hides the static field, which is why the static field is qualified
            // below. If the argument does not pass `verifyArray`, the list is left unchanged.
            final V8Array languages = ElrolorRfidApp.javascript().verifyArray(ol, -1, 4);
            if (languages != null) {
                _elrolor_App.languages.clear();
                for (int i=0; i<languages.length(); ++i)
                    _elrolor_App.languages.add(languages.getString(i));
            }
        }

        /**
         * Unlike `getRfidConfiguration`, HF here comes from the `hf` option, not app settings. A
         * filter function switches from a single find to a full inventory so the filter sees many
         * tags. `singleFindContinueInventory` is set only for single-find writes, and the read
         * path may set it too.
         */
        private UgiRfidConfiguration getRfidConfigurationForSingleTag(final V8Object options, final Object possibleFilterCallback, final boolean forWrite) {
            final boolean hfInventory = ElrolorRfidApp.javascript().getBoolean(options,"hf", false);
            final boolean singleFind = (possibleFilterCallback == null || !(possibleFilterCallback instanceof V8Function));
            final UgiRfidConfiguration config = UgiRfidConfiguration.forInventoryType(
                    hfInventory
                            ? (singleFind
                            ? UgiRfidConfiguration.InventoryTypes.HF_SINGLE_FIND
                            : UgiRfidConfiguration.InventoryTypes.HF_INVENTORY)
                            : (singleFind
                            ? UgiRfidConfiguration.InventoryTypes.SINGLE_FIND
                            : UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE));
            config.volume = ElrolorRfidApp.settings().volume;
            config.singleFindContinueInventory = (singleFind && forWrite);
            return config;
        }

        /**
         * Completion for chained tag accesses, called with null on success or with an error text.
         */
        private interface CompletionWithErrorMessage { void exec(final String errorMessage); }

        /**
         * Step run after a tag is found and before its completion is reported; it must end by
         * calling `completion` exactly once.
         */
        private interface ScanOneTagCallbackAfterRead {
            void exec(final UgiTag tag, final UgiInventory.DetailedPerReadData[] detailedPerReadDatas, final CompletionWithErrorMessage completion);
        }

        /**
         * Returns the configuration and sets `callbackAfterRead[0]` as a second result. Each range
         * array is [min, max, offset]. With offset 0 and max below 200, such as max 32, the bytes
         * are read together with the EPC. An offset, for example 4, or a max of 200 or more, such
         * as 256, switches to separate reads after the tag is found.
         */
        private UgiRfidConfiguration getRfidConfigurationForRead(final V8Object options, final Object possibleFilterCallback, final ScanOneTagCallbackAfterRead[] callbackAfterRead) {
            callbackAfterRead[0] = null;
            final UgiRfidConfiguration config = getRfidConfigurationForSingleTag(options, possibleFilterCallback, false);
            final int[] userRange = ElrolorRfidApp.javascript().getMinMaxOffset(options, "readUserMemoryMin", "readUserMemoryMax", "readUserMemoryOffset");
            final int[] tidRange = ElrolorRfidApp.javascript().getMinMaxOffset(options, "readTidMemoryMin", "readTidMemoryMax", "readTidMemoryOffset");
            if (
                    (userRange[2] != 0 || userRange[1] >= 200) ||
                    (tidRange[2] != 0 || tidRange[1] >= 200)
                ) {
                // Offsets or large ranges: read User and TID memory separately after the tag is found.
                config.singleFindContinueInventory = true;
                // The extra reads are chained in order: user memory first if its max is above 0,
                // then TID, and any error ends the chain with that message.
                callbackAfterRead[0] =  (tag, detailedPerReadDatas, completion) -> {
                    if (userRange[1] > 0) {
                        // The bytes read are stored on the tag object, so the `FoundTag` built
                        // later carries them to the script.
                        Ugi.getSingleton().getActiveInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, userRange[2], userRange[0], userRange[1], 0, (t, data, rv) -> {
                            if (rv == UgiInventory.TagAccessReturnValues.OK) {
                                t.setUserBytes(data);
                                callbackToPossiblyReadTid(t, tidRange, completion);
                            } else
                                completion.exec(UgiUiUtil.getTagAccessErrorMessage(rv));
                        });
                    } else {
                        callbackToPossiblyReadTid(tag, tidRange, completion);
                    }
                };
            } else {
                // Small ranges at offset 0 are read together with the EPC.
                config.minUserBytes = userRange[0];
                config.maxUserBytes = userRange[1];
                config.minTidBytes = tidRange[0];
                config.maxTidBytes = tidRange[1];
            }
            return config;
        }

        /**
         * Reads TID only when its max is above 0, stores the bytes on the tag, and finishes the
         * chain with null on success or the access error text.
         */
        private void callbackToPossiblyReadTid(final UgiTag tag, final int[] tidRange, final CompletionWithErrorMessage completion) {
            if (tidRange[1] > 0) {
                Ugi.getSingleton().getActiveInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.Tid, tidRange[2], tidRange[0], tidRange[1], 0, (tt, data, rv) -> {
                    if (rv == UgiInventory.TagAccessReturnValues.OK) {
                        tt.setTidBytes(data);
                        completion.exec(null);
                    } else
                        completion.exec(UgiUiUtil.getTagAccessErrorMessage(rv));
                });
            } else {
                completion.exec(null);
            }
        }

        /**
         * The found tag goes either through the extra-read chain or straight to completion. Both
         * paths end in `hideWaitingStopInventoryCallTagCompletion`, so the inventory is stopped
         * before the script sees the result or error.
         */
        public void scanOneTag(final String waitingMessage, final V8Object tagFoundOptions, final V8Function tagFoundCallback, final Object oFilter) {
            final ScanOneTagCallbackAfterRead callbackAfterRead[] = new ScanOneTagCallbackAfterRead[1];
            final UgiRfidConfiguration tagFoundConfiguration = getRfidConfigurationForRead(tagFoundOptions, oFilter, callbackAfterRead);
            final OneTagInventory inventory[] = new OneTagInventory[1]; // need reference to ourself, so need trick
            // The callback is twinned so that the inventory owns its own handle, which
            // `callTagCompletion` releases.
            inventory[0] = OneTagInventory.startInventory(tagFoundConfiguration, null, waitingMessage, tagFoundCallback.twin(), oFilter, (
                    (UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadDatas) -> {
                        if (callbackAfterRead[0] != null) {
                            callbackAfterRead[0].exec(tag, detailedPerReadDatas, (String errorMessage) -> {
                                inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, errorMessage, waitingMessage);
                            });
                        } else
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, null, waitingMessage);
                    }
                    ));
        }

        private UgiRfidConfiguration getRfidConfigurationForWrite(final V8Object options, final Object possibleFilterCallback) {
            return getRfidConfigurationForSingleTag(options, possibleFilterCallback, true);
        }

        /**
         * Finds one tag, either the one with `epcHex` or any tag when it is null, and writes
         * `userDataHex` to user memory at `writeOffset`. It then applies the locking options and
         * reports through `tagCompletion`.
         */
        public void writeOneTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final String userDataHex, final V8Object options, final Object lockingOptions, final V8Function tagCompletion, final Object oFilter) {
            final UgiRfidConfiguration writeConfiguration = getRfidConfigurationForWrite(options, oFilter);
            final int offset = ElrolorRfidApp.javascript().getInt(options,"writeOffset", 0);
            final UgiEpc epc = (epcHex != null) ? new UgiEpc(epcHex) : null;
            byte[] data = Util.hexStringToByteArray(userDataHex);

            // Pad to an even number of bytes
            if (data != null && (data.length & 1) != 0) {
                // For example, the three bytes 12 34 56 become 12 34 56 00.
                final byte newData[] = new byte[data.length + 1];
                System.arraycopy(data, 0, newData, 0, data.length);
                newData[data.length] = 0;
                data = newData;
            }
            final byte[] dataToWrite = data;

            // Locking options here always target the User memory bank.
            final LockingConfiguration lockingConfiguration = new LockingConfiguration(lockingOptions, UgiRfidConfiguration.MemoryBank.User);

            final OneTagInventory inventory[] = new OneTagInventory[1]; // need reference to ourself, so need trick
            inventory[0] = OneTagInventory.startInventory(writeConfiguration, epc, waitingMessage, tagCompletion.twin(), oFilter, (tag, detailedPerReadDatas) -> {
                // A null tag is reported like a cancel: no tag and no error.
                if (tag == null)
                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                else {
                    UgiUiUtil.updateWaiting(waitingMessageCompletion);
                    // When a password change is requested, the write uses the old password,
                    // because the tag still has it; otherwise it uses the options password.
                    Ugi.getSingleton().getActiveInventory().writeTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, offset, dataToWrite, null, lockingConfiguration.passwordToUseForWrite(), (t, rv) -> {
                        if (rv != UgiInventory.TagAccessReturnValues.OK)
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, UgiUiUtil.getTagAccessErrorMessage(rv), waitingMessageCompletion);
                        else {
                            // A write error reports the tag under `waitingMessageCompletion`. A
                            // locking failure reports no tag, just the error, under the first
                            // waiting message.
                            lockingConfiguration.afterWrite(t, (String error) -> {
                                if (error != null)  //TODO - this mixes writing with locking - reorganize reporting for separate error messages?
                                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, error, waitingMessage);
                                else
                                    inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, null, waitingMessageCompletion);
                            });
                        };
                    });
                }
            });
        }

        /**
         * Writes `userEpcHex` as the tag's new EPC with `programTag`, then locks the EPC bank as
         * the options ask. Null options are passed, so the `hf` option is never read for this
         * call.
         */
        public void commissionOneTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final String userEpcHex, final Object lockingOptions, final V8Function tagCompletion, final Object oFilter) {
            final UgiRfidConfiguration writeConfiguration = getRfidConfigurationForWrite(null, oFilter);
            final UgiEpc epc = (epcHex != null) ? new UgiEpc(epcHex) : null;
            final UgiEpc newEpc = new UgiEpc(userEpcHex);

            final LockingConfiguration lockingConfiguration = new LockingConfiguration(lockingOptions, UgiRfidConfiguration.MemoryBank.Epc);

            final OneTagInventory inventory[] = new OneTagInventory[1]; // need reference to ourself, so need trick
            inventory[0] = OneTagInventory.startInventory(writeConfiguration, epc, waitingMessage, tagCompletion.twin(), oFilter, (tag, detailedPerReadDatas) -> {
                if (tag == null)
                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                else {
                    UgiUiUtil.updateWaiting(waitingMessageCompletion);
                    Ugi.getSingleton().getActiveInventory().programTag(tag.getEpc(), newEpc, lockingConfiguration.passwordToUseForWrite(), (t, rv) -> {
                        if (rv != UgiInventory.TagAccessReturnValues.OK)
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, UgiUiUtil.getTagAccessErrorMessage(rv), waitingMessageCompletion);
                        else {
                            lockingConfiguration.afterWrite(t, (String error) -> {
                                if (error != null)  //TODO - this mixes writing with locking - reorganize reporting for separate error messages?
                                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, error, waitingMessage);
                                else
                                    inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, null, waitingMessageCompletion);
                            });
                        };
                    });
                }
            });
        }

        /**
         * `setAccessPasswordForTag` and `setKillPasswordForTag` differ only in the flag that picks
         * which password `LockingConfiguration` changes.
         */
        public void setAccessPasswordForTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final Object newPass, final Object oldPass, final boolean lockPassword, final V8Function tagCompletion, final Object oFilter) {
            setAccessOrKillPasswordForTag(waitingMessage, waitingMessageCompletion, epcHex, newPass, oldPass, lockPassword, tagCompletion, oFilter, false);
        }

        public void setKillPasswordForTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final Object newPass, final Object oldPass, final boolean lockPassword, final V8Function tagCompletion, final Object oFilter) {
            setAccessOrKillPasswordForTag(waitingMessage, waitingMessageCompletion, epcHex, newPass, oldPass, lockPassword, tagCompletion, oFilter, true);
        }

        /**
         * Performs no data write; once the tag is found, `afterWrite` alone changes the password
         * and then locks it.
         */
        private void setAccessOrKillPasswordForTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final Object newPass, final Object oldPass, final boolean lockPassword, final V8Function tagCompletion, final Object oFilter, final boolean killPassword) {
            final UgiRfidConfiguration writeConfiguration = getRfidConfigurationForWrite(null, oFilter);
            final UgiEpc epc = (epcHex != null) ? new UgiEpc(epcHex) : null;

            final LockingConfiguration lockingConfiguration = new LockingConfiguration(newPass, oldPass, lockPassword, killPassword);

            final OneTagInventory inventory[] = new OneTagInventory[1]; // need reference to ourself, so need trick
            inventory[0] = OneTagInventory.startInventory(writeConfiguration, epc, waitingMessage, tagCompletion.twin(), oFilter, (tag, detailedPerReadDatas) -> {
                if (tag == null)
                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                else {
                    UgiUiUtil.updateWaiting(waitingMessageCompletion);
                    lockingConfiguration.afterWrite(tag, (String error) -> {
                        if (error != null)  //TODO - this mixes setting password with locking - reorganize reporting for separate error messages?
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(null, error, waitingMessage);
                        else
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(tag, null, waitingMessageCompletion);
                    });
                }
            });
        }

        /**
         * The password is converted with the same rules as the locking passwords. Both outcomes
         * report the tag object from the kill callback, adding the error text on failure.
         */
        public void killOneTag(final String waitingMessage, final String waitingMessageCompletion, final String epcHex, final Object password, final V8Function tagCompletion, final Object oFilter) {
            final UgiRfidConfiguration writeConfiguration = getRfidConfigurationForWrite(null, oFilter);
            final UgiEpc epc = (epcHex != null) ? new UgiEpc(epcHex) : null;
            final int accessPassword = LockingConfiguration.passwordFromObject(password);

            final OneTagInventory inventory[] = new OneTagInventory[1]; // need reference to ourself, so need trick
            inventory[0] = OneTagInventory.startInventory(writeConfiguration, epc, waitingMessage, tagCompletion.twin(), oFilter, (tag, detailedPerReadDatas) -> {
                if (tag == null)
                    inventory[0].hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                else {
                    UgiUiUtil.updateWaiting(waitingMessageCompletion);
                    Ugi.getSingleton().getActiveInventory().killTag(tag.getEpc(), accessPassword, (t, rv) -> {
                        if (rv != UgiInventory.TagAccessReturnValues.OK)
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(t, UgiUiUtil.getTagAccessErrorMessage(rv), waitingMessageCompletion);
                        else
                            inventory[0].hideWaitingStopInventoryCallTagCompletion(t, null, waitingMessageCompletion);
                    });
                }
            });
        }

        /**
         * Collects what happens after a write: an optional password change and an optional lock
         * command. It is built either from a script locking object for one memory bank or from
         * explicit old and new passwords.
         */
        private static class LockingConfiguration {
            private UgiRfidConfiguration.MemoryBank memoryBank;
            /**
             * Defaults describe no password change and no lock, so a configuration built from null
             * options makes `afterWrite` finish at once with success.
             */
            private int oldPassword = 0;
            private int newPassword = 0;
            private boolean setPassword = false;
            private boolean lock = false;
            private boolean lockPermanently = false;
            private boolean lockMemoryBank = false;
            private boolean changingKillPassword = false;

            /**
             * A non-object argument leaves every default in place. With an object, `oldPassword`
             * stays 0, so when `setPassword` is true the write and the password change both use 0
             * as the current password.
             */
            LockingConfiguration(final Object mbLockingOptions, final UgiRfidConfiguration.MemoryBank mb) {
                if (mbLockingOptions != null && mbLockingOptions instanceof V8Object) {
                    final V8Object lockingOptions = (V8Object)mbLockingOptions;
                    memoryBank = mb;
                    lockMemoryBank = true;
                    newPassword = passwordFromObject(lockingOptions.get("password"));
                    setPassword = ElrolorRfidApp.javascript().getBoolean(lockingOptions,"setPassword", false);
                    lock = ElrolorRfidApp.javascript().getBoolean(lockingOptions,"lock", false);
                    lockPermanently = ElrolorRfidApp.javascript().getBoolean(lockingOptions,"lockPermanently", false);
                }
            }

            /**
             * Always sets `lock`, so a password change made this way is always followed by a lock
             * command, permanent if `lockPasswordPermanently` is true.
             */
            LockingConfiguration(final Object newPass, final Object oldPass, final boolean lockPasswordPermanently, final boolean killPass) {
                newPassword = passwordFromObject(newPass);
                oldPassword = passwordFromObject(oldPass);
                setPassword = true;
                lock = true;
                lockPermanently = lockPasswordPermanently;
                lockMemoryBank = false;
                changingKillPassword = killPass;
            }

            /**
             * A hex string is parsed as hex. A `Double` is truncated through `long` to `int`, so
             * 4294967295.0 becomes long 4294967295 and then int -1, the bit pattern 0xFFFFFFFF. An
             * `Integer` is kept as it is, and null or any other type gives 0.
             */
            static int passwordFromObject(final Object password) {
                if (password != null) {
                    if (password instanceof String)
                        return Util.hexStringToInt((String)password);
                    else if (password instanceof Double)
                        return (int)(long)((Double)password).doubleValue();
                    else if (password instanceof Integer)
                        return (int)((Integer)password).longValue();
                }
                return 0;
            }

            /**
             * With a password change pending, the tag still holds the old password, so tag
             * accesses before the change use `oldPassword`.
             */
            int passwordToUseForWrite() {
                return (setPassword) ? oldPassword : newPassword;
            }

            /**
             * Changes the kill or access password from old to new when asked, then hands the
             * return value to `afterWrite2`. With no change it goes straight on with OK.
             */
            void afterWrite(final UgiTag tag, final CompletionWithErrorMessage completion) {
                if (setPassword) {
                    if (changingKillPassword) {
                        Ugi.getSingleton().getActiveInventory().setTagKillPassword(tag.getEpc(), oldPassword, newPassword, (t, rv) -> {
                            afterWrite2(t, rv, completion);
                        });
                    } else {
                        Ugi.getSingleton().getActiveInventory().setTagAccessPassword(tag.getEpc(), oldPassword, newPassword, (t, rv) -> {
                            afterWrite2(t, rv, completion);
                        });
                    }
                } else {
                    afterWrite2(tag, UgiInventory.TagAccessReturnValues.OK, completion);
                }
            }

            /**
             * Locks when `lock` or `lockPermanently` is set, or when the password was set to 0,
             * which then sends action bits 00. Access-password bits are mask 16-17 with action
             * 6-7; kill-password bits are 18-19 and 8-9; the EPC bank adds 14-15 and 4-5; User
             * adds 10-11 and 0-1. Example: access password plus the EPC bank, lock only: lockBits
             * 2 gives 0x30000 | 0x80 | 0xC000 | 0x20 = 0x3C0A0.
             */
            private void afterWrite2(final UgiTag tag, final UgiInventory.TagAccessReturnValues rv, final CompletionWithErrorMessage completion) {
                if (rv != UgiInventory.TagAccessReturnValues.OK)
                    completion.exec(UgiUiUtil.getTagAccessErrorMessage(rv));
                else if (lock || lockPermanently || (setPassword && newPassword == 0)) {
                    final int lockBits = lockPermanently ? 0x03 : (lock ? 0x02 : 0x00);
                    int lockEverythingMask = 0x03 << (changingKillPassword ? 18 : 16) | lockBits << (changingKillPassword ? 8 : 6);
                    if (lockMemoryBank) {
                        final int maskShift = (memoryBank == UgiRfidConfiguration.MemoryBank.Epc) ? 14 : 10;
                        final int actionShift = (memoryBank == UgiRfidConfiguration.MemoryBank.Epc) ? 4 : 0;
                        lockEverythingMask |= 0x03 << maskShift | lockBits << actionShift;
                    }
                    // The lock command uses `oldPassword` when the kill password was changed and
                    // `newPassword` otherwise.
                    Ugi.getSingleton().getActiveInventory().lockUnlockTag(tag.getEpc(), lockEverythingMask, changingKillPassword ? oldPassword : newPassword, (t, rv2) -> {
                        if (rv2 != UgiInventory.TagAccessReturnValues.OK)
                            completion.exec(UgiUiUtil.getTagAccessErrorMessage(rv2));
                        else
                            completion.exec(null);
                    });
                } else
                    completion.exec(null);
            }
        }

        /**
         * Delegate for one-tag operations. It passes only the first found tag to
         * `tagFoundListener` and then clears it, so later finds in the same inventory are ignored.
         * An optional script filter can also reject EPCs.
         */
        private static class OneTagInventory implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryFilterListener, UgiInventoryDelegate.InventoryTagFoundListener
        {
            private UgiInventoryDelegate.InventoryTagFoundListener tagFoundListener;
            private V8Function filterCallback;
            private V8Function tagCompletion;

            OneTagInventory(final V8Function tc, final UgiInventoryDelegate.InventoryTagFoundListener tfl, final V8Function fc)
            {
                tagFoundListener = tfl;
                tagCompletion = tc;
                filterCallback = fc;
            }

            /**
             * Detaches the disconnected-dialog handler, calls the script with a `FoundTag` object
             * (or null) and the error, then releases that object, the completion and the filter,
             * and nulls both fields.
             */
            private void callTagCompletion(final UgiTag tag, final String error) {
                ElrolorRfidActivity.getCurrentElrolorRfidActivity().setDisconnectedDialogCancelledHandler(null);
                final V8Object foundTag = (tag != null) ? new FoundTag(tag, false, null, null).getV8Object() : null;
                ElrolorRfidApp.javascript().callFunction(tagCompletion, foundTag, error);
                ElrolorRfidApp.javascript().releaseIfV8Object(foundTag);
                tagCompletion.release();
                tagCompletion = null;
                ElrolorRfidApp.javascript().releaseIfV8Object(filterCallback);
                filterCallback = null;
            }

            /**
             * Cancelling the waiting dialog and cancelling the disconnected dialog both end the
             * operation as a cancel: no tag and no error.
             */
            static OneTagInventory startInventory(final UgiRfidConfiguration configuration, final UgiEpc epc, final String waitingMessage, final V8Function tc, final Object possibleFilterCallback, final UgiInventoryDelegate.InventoryTagFoundListener tagFoundListener) {
                final V8Function filterCallback = ElrolorRfidApp.javascript().getFunction(possibleFilterCallback, true);
                final OneTagInventory inventory = new OneTagInventory(tc, tagFoundListener, filterCallback);
                if (waitingMessage != null)
                    UgiUiUtil.showWaiting(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), waitingMessage, () -> {
                        inventory.hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                    });
                ElrolorRfidActivity.getCurrentElrolorRfidActivity().setDisconnectedDialogCancelledHandler(() -> {
                    inventory.hideWaitingStopInventoryCallTagCompletion(null, null, waitingMessage);
                });
                Ugi.getSingleton().startInventory(inventory, configuration, epc);
                return inventory;
            }

            /**
             * Hides the caller's waiting dialog, then stops the inventory through `UgiUiUtil`,
             * which shows its own waiting state while stopping. The script is called only after
             * the stop completes.
             */
            private void hideWaitingStopInventoryCallTagCompletion(final UgiTag tag, final String error, final String waitingMessage) {
                if (waitingMessage != null)
                    UgiUiUtil.hideWaiting();
                UgiUiUtil.stopInventoryWithCompletionShowWaiting(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), () -> {
                    callTagCompletion(tag, error);
                });
            }

            /**
             * A disconnect stop keeps the disconnected-dialog handler and the tag listener. Any
             * other stop clears them, and a stop that is neither normal nor a disconnect also
             * hides the waiting dialog and shows an inventory error.
             */
            public void inventoryDidStop(final int stopCode) {
                if (stopCode != UgiInventory.STOP_CODE_DISCONNECTED) {
                    ElrolorRfidActivity.getCurrentElrolorRfidActivity().setDisconnectedDialogCancelledHandler(null);
                    tagFoundListener = null;
                }
                if (stopCode != UgiInventory.STOP_CODE_DISCONNECTED && stopCode != UgiInventory.STOP_CODE_NORMAL) {
                    UgiUiUtil.hideWaiting();
                    UgiUiUtil.showInventoryError(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), stopCode);
                }
            }

            /**
             * Only the first find reaches the listener; clearing it turns every later call into a
             * no-op.
             */
            public void inventoryTagFound(final UgiTag tag, final UgiInventory.DetailedPerReadData[] datas) {
                if (tagFoundListener != null) {
                    tagFoundListener.inventoryTagFound(tag, datas);
                    tagFoundListener = null;
                }
            }

            /**
             * Returns the opposite of the script's answer, with true as the fallback for a
             * non-boolean answer. Having no filter returns false, the same as the script answering
             * true.
             */
            @Override public boolean inventoryFilter(final UgiEpc epc) {
                if (filterCallback != null) {
                    final Object returnValue = ElrolorRfidApp.javascript().callFunction(filterCallback, epc.toString());
                    return !ElrolorRfidApp.javascript().getBooleanReturned(true, returnValue);
                } else
                    return false;
            }
        }

        /**
         * Delegate for continuous scans. It records every found tag in order, forwards first and
         * repeated finds to optional script callbacks, and on stop runs
         * `afterInventoryCompletion`, which clears the proxy's reference to it.
         */
        private static class ScanTagsInventory implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryFilterListener, UgiInventoryDelegate.InventoryTagSubsequentFindsListener
        {
            /**
             * Grows with each first find during the scan and is exposed through `getTags`.
             */
            private List<FoundTag> foundTags = new ArrayList<FoundTag>();

            private V8Function scanStoppedCallback;
            private Runnable afterInventoryCompletion;
            private V8Function tagFoundCallback;
            private V8Function filterCallback;
            private V8Function subsequentFindsCallback;

            static ScanTagsInventory startInventory(final UgiRfidConfiguration configuration, final List<UgiEpc> epcsToFind, final V8Function tfc, final V8Function scc, final V8Function fcl, final V8Function sfcl, final Runnable afterInventory)
            {
                final ScanTagsInventory inventory = new ScanTagsInventory();
                inventory.tagFoundCallback = tfc;
                inventory.scanStoppedCallback = scc;
                inventory.filterCallback = fcl;
                inventory.subsequentFindsCallback = sfcl;
                inventory.afterInventoryCompletion = afterInventory;
                ElrolorRfidActivity.getCurrentElrolorRfidActivity().setDisconnectedDialogCancelledHandler(() -> {
                    // The disconnected-dialog cancel stops with stoppedByScript=false, while
                    // stopScanTags passes true.
                    inventory.stopInventory(false);
                });
                Ugi.getSingleton().startInventory(inventory, configuration, epcsToFind);
                return inventory;
            }

            /**
             * `stoppedByScript` travels to the scan-stopped callback after the inventory has
             * actually stopped.
             */
            private void stopInventory(boolean stoppedByScript) {
                UgiUiUtil.stopInventoryWithCompletionShowWaiting(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), () -> {
                    callScanStoppedCallback(stoppedByScript);
                });
            }

            /**
             * Converts all tags found so far into a script array on each call.
             */
            private V8Array getTags() {
                return FoundTag.getTagsV8Array(foundTags);
            }

            /**
             * Calls the stop callback at most once, since it is nulled after use. All other
             * handles are released, and `afterInventoryCompletion` runs last so that a new scan
             * can start.
             */
            private void callScanStoppedCallback(boolean stoppedByScript) {
                if (scanStoppedCallback != null) {
                    ElrolorRfidApp.javascript().callFunction(scanStoppedCallback, stoppedByScript);
                    scanStoppedCallback.release();
                    scanStoppedCallback = null;
                }
                ElrolorRfidApp.javascript().releaseIfV8Object(tagFoundCallback);
                tagFoundCallback = null;
                ElrolorRfidApp.javascript().releaseIfV8Object(filterCallback);
                filterCallback = null;
                ElrolorRfidApp.javascript().releaseIfV8Object(subsequentFindsCallback);
                subsequentFindsCallback = null;

                afterInventoryCompletion.run();
            }

            public void inventoryDidStop(final int stopCode) {
                if (stopCode != UgiInventory.STOP_CODE_DISCONNECTED)
                    ElrolorRfidActivity.getCurrentElrolorRfidActivity().setDisconnectedDialogCancelledHandler(null);
                // For stop codes other than 0 and 99, the error is shown and the scan is closed
                // here with stoppedByScript=false.
                if (stopCode != UgiInventory.STOP_CODE_DISCONNECTED && stopCode != UgiInventory.STOP_CODE_NORMAL) {
                    UgiUiUtil.showInventoryError(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), stopCode);
                    callScanStoppedCallback(false);
                }
            }

            /**
             * Every first find is recorded even without a callback, so `getScannedTags` stays
             * complete. The temporary script objects are released once the callback returns.
             */
            @Override public void inventoryTagFound(final UgiTag tag, final UgiInventory.DetailedPerReadData[] detailedPerReadDatas) {
                final FoundTag foundTag = new FoundTag(tag, false, null, null);
                foundTags.add(foundTag);
                if (tagFoundCallback != null) {
                    final V8Object v8FoundTag = foundTag.getV8Object();
                    final V8Object v8DetailedRead = getDetailedReadsObject(detailedPerReadDatas);
                    ElrolorRfidApp.javascript().callFunction(tagFoundCallback, v8FoundTag, v8DetailedRead);
                    v8FoundTag.release();
                    ElrolorRfidApp.javascript().releaseIfV8Object(v8DetailedRead);
                }
            }

            @Override public boolean inventoryFilter(final UgiEpc epc) {
                if (filterCallback != null) {
                    final Object returnValue = ElrolorRfidApp.javascript().callFunction(filterCallback, epc.toString());
                    return !ElrolorRfidApp.javascript().getBooleanReturned(true, returnValue);
                } else
                    return false;
            }

            /**
             * Finds the recorded entry by object identity with the tag reported now and calls the
             * callback once; a tag with no recorded entry is ignored.
             */
            @Override public void inventoryTagSubsequentFinds(final UgiTag tag, final int numFindsInThisInventory, final UgiInventory.DetailedPerReadData[] detailedPerReadDatas) {
                if (subsequentFindsCallback != null) {
                    for (final FoundTag foundTag : foundTags) {
                        if (foundTag.tag == tag) {
                            final V8Object v8FoundTag = foundTag.getV8Object();
                            final V8Object v8DetailedRead = getDetailedReadsObject(detailedPerReadDatas);
                            ElrolorRfidApp.javascript().callFunction(subsequentFindsCallback, v8FoundTag, v8DetailedRead);
                            v8FoundTag.release();
                            ElrolorRfidApp.javascript().releaseIfV8Object(v8DetailedRead);
                            break;
                        }
                    }
                }
            }

            private V8Object getDetailedReadsObject(final UgiInventory.DetailedPerReadData[] detailedPerReadDatas) {
                if (detailedPerReadDatas == null)
                    return null;
                final V8Array detailedReads = new V8Array(ElrolorRfidApp.javascript().getRuntime());
                for (final UgiInventory.DetailedPerReadData read : detailedPerReadDatas) {
                    final V8Object detailedRead = new V8Object(ElrolorRfidApp.javascript().getRuntime());
                    detailedRead.add("timestamp", ElrolorRfidUtil.getGmttime(read.getTimestamp()));
                    detailedRead.add("frequency", read.getFrequency());
                    if (Ugi.getSingleton().getActiveInventory().getRfidConfiguration().reportRssi) {
                        detailedRead.add("rssiI", read.getRssiI());
                        detailedRead.add("rssiQ", read.getRssiQ());
                    }
                    detailedReads.push(detailedRead);
                    detailedRead.release();
                }
                return detailedReads;
            }
        }

        /**
         * Does nothing while a scan is already running. `oEpcsToFind` can be one EPC hex string or
         * an array of them; anything else leaves the list null. The configuration comes from the
         * shared `getRfidConfiguration`.
         */
        public void scanTags(final V8Object options, final Object oTagFound, final Object oScanStopped, final Object oEpcsToFind, final Object oFilterCallback, final Object oSubsequentFindCallback) {
            if (scanTagsInventory == null) {
                final V8Function tagFoundCallback = ElrolorRfidApp.javascript().getFunction(oTagFound, true);
                final V8Function scanStoppedCallback = ElrolorRfidApp.javascript().getFunction(oScanStopped, true);
                List<UgiEpc> epcsToFind = null;
                if (oEpcsToFind != null) {
                    if (oEpcsToFind instanceof String) {
                        epcsToFind = new ArrayList<UgiEpc>();
                        epcsToFind.add(new UgiEpc((String) oEpcsToFind));
                    } else {
                        final V8Array jsArray = ElrolorRfidApp.javascript().verifyArray(oEpcsToFind, -1, 4);
                        if (jsArray != null) {
                            epcsToFind = new ArrayList<UgiEpc>();
                            for (int i = 0; i < jsArray.length(); ++i)
                                epcsToFind.add(new UgiEpc(jsArray.getString(i)));
                        }
                    }
                }
                final V8Function filterCallback = ElrolorRfidApp.javascript().getFunction(oFilterCallback, true);
                final V8Function subsequentFindCallback = ElrolorRfidApp.javascript().getFunction(oSubsequentFindCallback, true);
                // The runnable handed in clears `scanTagsInventory` once the scan has fully
                // stopped and its callbacks are released.
                scanTagsInventory = ScanTagsInventory.startInventory(AppFunctions.getRfidConfiguration(options), epcsToFind, tagFoundCallback, scanStoppedCallback, filterCallback, subsequentFindCallback, () -> {
                    scanTagsInventory = null;
                });
            }
        }

        /**
         * A script stop passes true to the stop callback, while errors and disconnect cancels pass
         * false.
         */
        public void stopScanTags() {
            if (scanTagsInventory != null)
                scanTagsInventory.stopInventory(true);
        }

        /**
         * Null when no scan is running, including after a scan has stopped.
         */
        public V8Array getScannedTags() {
            return (scanTagsInventory != null) ? scanTagsInventory.getTags() : null;
        }

        /**
         * Reads the `epcHex` property and looks the tag up in the active inventory. A tag not
         * found there gives null. RSSI fields are added only when the active configuration reports
         * RSSI.
         */
        public V8Object getTagReadState(final V8Object v8EpcHex) {
            final UgiEpc epc = new UgiEpc(v8EpcHex.getString("epcHex"));
            final UgiTag tag = Ugi.getSingleton().getActiveInventory().getTagByEpc(epc);
            if (tag != null) {
                final UgiTagReadState readState = tag.getTagReadState();
                V8Object v8ReadState = new V8Object(ElrolorRfidApp.javascript().getRuntime());
                v8ReadState.add("totalReads", readState.getTotalReads());
                v8ReadState.add("mostRecentRead", ElrolorRfidUtil.getGmttime(readState.getMostRecentRead()));
                if (Ugi.getSingleton().getActiveInventory().getRfidConfiguration().reportRssi) {
                    v8ReadState.add("mostRecentRssiI", readState.getMostRecentRssiI());
                    v8ReadState.add("mostRecentRssiQ", readState.getMostRecentRssiQ());
                }
                return v8ReadState;
            } else {
                return null;
            }
        }

        /**
         * The callback is twinned because the scan completes later. Cancelling the waiting dialog
         * cancels the scan. The result object carries `bytes` as hex and `ascii` as display text,
         * or null when no barcode came back.
         */
        public void scanBarcode(final String waitingMessage, final V8Function barcodeFoundCallback) {
            final V8Function twin = barcodeFoundCallback.twin();
            UgiUiUtil.showWaiting(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), waitingMessage, () -> {
                Ugi.getSingleton().cancelBarcodeScan();
            });

            final UgiBarcodeConfiguration config = UgiBarcodeConfiguration.getDefaultConfiguration();
            config.volume = ElrolorRfidApp.settings().volume;
            if (!Ugi.getSingleton().barcodeScan(config, (byte[] barcode) -> {
                UgiUiUtil.hideWaiting();
                final V8Object v8BarcodeFound;
                if (barcode != null) {
                    v8BarcodeFound = new V8Object(ElrolorRfidApp.javascript().getRuntime());
                    v8BarcodeFound.add("bytes", Util.byteArrayToHexString(barcode));
                    v8BarcodeFound.add("ascii", ElrolorRfidUtil.bytesToDisplayString(barcode, "Ascii"));
                } else
                    v8BarcodeFound = null;
                ElrolorRfidApp.javascript().callFunction(twin, v8BarcodeFound);
                twin.release();
                ElrolorRfidApp.javascript().releaseIfV8Object(v8BarcodeFound);
            })) {
                // A false return from `barcodeScan` means no scan was started, so the waiting
                // dialog is hidden and an error is shown. The script then gets null after the
                // error is dismissed.
                UgiUiUtil.hideWaiting();
                UgiUiUtil.showBarcodeError(ElrolorRfidActivity.getCurrentElrolorRfidActivity(), () -> {
                    // Wrapping null in an array passes one null argument through the varargs call;
                    // a bare null would be taken as the argument array itself.
                    ElrolorRfidApp.javascript().callFunction(twin, new Object[] { null });
                    twin.release();
                });
            }
        }

        /**
         * The script's argument order differs from `Email.sendEmail`, which takes the address
         * first; the callback receives `Email`'s result string.
         */
        public void sendEmail(final String subject, final String body, final String email, final V8Object co) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            Email.sendEmail(email, subject, body, (String result) -> {
                if (callback != null) {
                    ElrolorRfidApp.javascript().callFunction(callback, result);
                    callback.release();
                }
            });
        }

        /**
         * Runs only when an `ElrolorRfidActivity` is current. The picture is saved at the cache's
         * local path for `filename`, scaled as `width` and `height` ask.
         */
        public void takePicture(final String title, final String message, final String filename, final int width, final int height, final V8Object co) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final ElrolorRfidActivity currentActivity = ElrolorRfidActivity.getCurrentElrolorRfidActivity();
            if (currentActivity != null)
                currentActivity.takePicture(ElrolorRfidApp.cache().getLocalFile(filename), width, height, (boolean success) -> takeOrChooseCompletion(filename, callback, success));
        }

        /**
         * Same flow as `takePicture`, but the user picks an existing image, which is stored under
         * `filename`.
         */
        public void choosePicture(final String title, final String filename, final int width, final int height, final V8Object co) {
            final V8Function callback = ElrolorRfidApp.javascript().getFunction(co, true);
            final ElrolorRfidActivity currentActivity = ElrolorRfidActivity.getCurrentElrolorRfidActivity();
            if (currentActivity != null)
                currentActivity.choosePicture(title, ElrolorRfidApp.cache().getLocalFile(filename), width, height, (boolean success) -> takeOrChooseCompletion(filename, callback, success));
        }

        /**
         * On success the script receives the cache-relative `filename`, not the local path. On
         * failure nothing is called, but the handle is still released.
         */
        private void takeOrChooseCompletion(final String filename, final V8Function callback, final boolean success) {
            if (success)
                ElrolorRfidApp.javascript().callFunction(callback, filename);
            callback.release();
        }
    }
}
