/*
 * Applies launch parameters, delivered as a JavaScript object, to the app's persistent settings.
 * parseScan checks an optional password and can reset the scan configuration. It then passes each
 * key to handleOneParameter, which looks the key up in parameterInfos, runs that entry's parser to
 * validate and convert the text, and stores the result in the destination map, a setting field or
 * the scan configuration. Errors are joined into one message and shown in a dialog. parseApp
 * handles the app-level keys and reloads the script once an activity exists.
 */
package com.elrolor.turckrfid2;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.destination.Email;
import com.elrolor.turckrfid2.destination.Http;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.util.HashMap;
import java.util.Map;

public class InvokeViaUrl {
    /**
     * result of parsing the scan launch parameters
     */
    public static class ParseScanReturn {
        /**
         * Both fields keep their defaults, false and null, whenever parseScan reported any error.
         */
        public boolean startScanning; // start scanning when the scan activity is loaded
        public String doneUrl; // the doneUrl launch parameter
    }

    private static final boolean LOG_INVOKE_VIA_URL = false;

    /**
     * add an error to the error list
     */
    private static String addError(String errorList, String error) {
        // A null error leaves the list unchanged, so callers can pass every handler result
        // straight through. Otherwise each error is logged and the errors are joined with
        // newlines: null, then "a", then "b" gives "a\nb".
        if (error != null) {
            Ugi.log("ERROR: intentUri error: " + error);

            if (errorList == null)
                errorList = error;
            else
                errorList += "\n" + error;
        }

        return errorList;
    }

    /**
     * parse the scan launch parameters
     */
    public static ParseScanReturn parseScan(ScanActivity scanActivity, String intentUri, V8Object params) {
        String password = getLaunchParameter(params, "password");
        String scanConfigurationPassword = ElrolorRfidApp.settings().scanConfigurationPassword;

        // With no configuration password set, every change is allowed. Otherwise the password
        // parameter must match exactly, and a missing password fails.
        boolean iAmAllowed = scanConfigurationPassword == null || scanConfigurationPassword.equals(password);
        // When a configuration password is set, a refused change reports the incorrect-password
        // message. The message is set to null once reported, so a launch with several protected
        // keys shows it only once.
        String reasonNotAllowed = scanConfigurationPassword != null ?
            ElrolorRfidApp.app().getString(R.string.ScanConfigurationPasswordIncorrect) :
                ElrolorRfidApp.app().getString(R.string.InvokeViaUrlPasswordRequired);

        String errors = null;
        // The reset runs before the per-key loop, so other parameters in the same launch override
        // the defaults it restores. Calling setDestinationKeysAndValues with no arguments clears
        // the stored destination.
        if (getLaunchParameterBoolean(params, "resetConfiguration", false)) {
            if (!iAmAllowed) {
                errors = addError(errors, reasonNotAllowed);
                reasonNotAllowed = null;
            }
            else {
                ElrolorRfidApp.settings().resetScanConfiguration();
                ElrolorRfidApp.settings().setDestinationKeysAndValues();
                ElrolorRfidApp.settings().volume = 1;
                ElrolorRfidApp.settings().hf = false;
                ElrolorRfidApp.settings().scanTitleText = null;
                ElrolorRfidApp.settings().scanTitleImage = null;
            }
        }

        Map<String, Object> destinationMap = new HashMap<String, Object>();

        // The map is seeded so that a launch naming only a destination still gets a csv format and
        // batch sending. These entries are overwritten when the launch gives those keys.
        destinationMap.put("tagDataFormat", "csv");
        destinationMap.put("whenToSend", "batch");

        // Each key is handled on its own, so keys before or after a failing one still take effect.
        // Keys such as password and startScanning also pass through here and are accepted without
        // being stored.
        for (String key : params.getKeys()) {
            String error = handleOneParameter(key, getLaunchParameter(params, key), destinationMap, iAmAllowed, reasonNotAllowed);

            errors = addError(errors, error);
            // Comparing against the message itself is how a permission refusal is told apart from
            // a bad-value error.
            if (error != null && error.equals(reasonNotAllowed))
                reasonNotAllowed = null;
        }

        // The stored destination changes only when the launch names one. The value here is one of
        // the four accepted by enumParser, since a rejected value is never put into the map.
        String destination = (String) destinationMap.get("destination");
        if (destination != null) {
            boolean valid = false;

            // http and email need their address key in this same launch, because the map holds
            // only this launch's keys plus the two seeded defaults. none nulls the map, so
            // setDestination clears the stored destination.
            switch (destination) {
                case "http":
                    valid = destinationMap.get(Settings.DESTINATION_HTTP_URL) != null;
                    break;
                case "email":
                    valid = destinationMap.get(Settings.DESTINATION_EMAIL_ADDRESS) != null;
                    break;
                case "clipboard":
                    valid = true;
                    break;
                case "none":
                    valid = true;
                    destinationMap = null;
                    break;
            }

            if (valid) {
                ElrolorRfidApp.settings().setDestination(destinationMap);
            }
            else
                errors = addError(errors, ElrolorRfidApp.app().getString(R.string.InvokeViaUrlInvalidDestination));
        }

        // Settings are saved even when errors were reported, keeping whatever was applied around a
        // failing key.
        ElrolorRfidApp.settings().save();

        ParseScanReturn ret = new ParseScanReturn();

        // On any error the dialog is shown and the return stays at its defaults. Otherwise
        // startScanning and doneUrl are read straight from params.
        if (errors != null)
            UgiUiUtil.showOk(scanActivity, ElrolorRfidApp.app().getString(R.string.InvokeViaUrlErrorTitle), errors);
        else {
            ret.startScanning = getLaunchParameterBoolean(params, "startScanning", false);
            ret.doneUrl = getLaunchParameter(params, "doneUrl");
        }
        return ret;
    }

    private static String getLaunchParameter(V8Object params, String key) {
        return ElrolorRfidApp.javascript().getString(params, key);
    }

    /**
     * Only "true" or "yes", in any case, give true. Any other present text, such as "1", gives
     * false, while a missing key gives defaultValue.
     */
    private static boolean getLaunchParameterBoolean(V8Object params, String key, boolean defaultValue) {
        String string = getLaunchParameter(params, key);
        boolean value = defaultValue;

        if (string != null) {
            value = string.equalsIgnoreCase("true") || string.equalsIgnoreCase("yes");
        }

        return value;
    }

    //
    //  parsing data: the parsers
    //
    private static interface ParameterParser {
        /**
         * Returns an error message, or null on success. value[0] starts as the raw string and a
         * parser may replace it with a converted value. param carries the entry's extra data, such
         * as the allowed values or a range.
         */
        public String parse(String key, String parameter, Object param, Object[] value);
    }

    /**
     * Matching ignores case but stores the spelling from the list. For example, "HF" against
     * {"uhf","hf"} stores "hf", which handleOneParameter relies on when it compares tagType to
     * "hf".
     */
    private static String enumParser(String key, String parameter, Object param, Object[] value) {
        String[] enums = (String[])param;

        for (String e : enums)
            if (e.equalsIgnoreCase(parameter)) {
                value[0] = e;
                return null;
            }

        return String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);
    }

    private static String booleanParser(String key, String parameter, Object param, Object[] value) {
        String result = null;

        if (parameter.equalsIgnoreCase("true") || parameter.equalsIgnoreCase("yes"))
            value[0] = true;
        else if (parameter.equalsIgnoreCase("false") || parameter.equalsIgnoreCase("no"))
            value[0] = false;
        else
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    /**
     * Any text is accepted. Only an empty string becomes null, so an empty setPassword or
     * titleText clears that setting.
     */
    private static String stringParser(String key, String parameter, Object param, Object[] value) {
        if (parameter.length() == 0)
            value[0] = null;

        return null;
    }

    /**
     * Only validates; on success the raw string stays in value[0].
     */
    private static String emailAddressParser(String key, String parameter, Object param, Object[] value) {
        String result = null;

        if (Email.recipientsFromUserInput(parameter) == null)
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    /**
     * Only validates; on success the raw string stays in value[0].
     */
    private static String urlParser(String key, String parameter, Object param, Object[] value) {
        String result = null;

        if (!Http.validateUrl(parameter))
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    /**
     * Integer.MIN_VALUE marks failure for both unparsable text and out-of-range numbers. It can't
     * collide with a valid result because every range used here starts at 0.
     */
    private static int getValueInt(String parameter, int lo, int hi) {
        int n = Integer.MIN_VALUE;

        try {
            n = Integer.parseInt(parameter);
            if (!(n >= lo && n <= hi))
                n = Integer.MIN_VALUE;
        }
        catch (NumberFormatException e) {
        }

        return n;
    }

    /**
     * Percent text becomes a fraction: "75" gives 0.75 and "100" gives 1.0, while "150" or "7.5"
     * is rejected.
     */
    private static String doubleByPercentParser(String key, String parameter, Object param, Object[] value) {
        String result = null;
        int n = getValueInt(parameter, 0, 100);

        if (n != Integer.MIN_VALUE)
            value[0] = (double)n / 100d;
        else
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    /**
     * param is an int[] of inclusive lower and upper bounds. For example, {0, 3600} for
     * restartSeconds accepts "3600" but not "3601".
     */
    private static String integerParser(String key, String parameter, Object param, Object[] value) {
        String result = null;
        int[] range = (int[])param;
        int n = getValueInt(parameter, range[0], range[1]);

        if (n != Integer.MIN_VALUE)
            value[0] = n;
        else
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    /**
     * Uses a fixed inclusive range of 0 to 128 for the memory read limits.
     */
    private static String numberOfBytesParser(String key, String parameter, Object param, Object[] value) {
        String result = null;
        int n = getValueInt(parameter, 0, 128);

        if (n != Integer.MIN_VALUE)
            value[0] = n;
        else
            result = String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadValueForKey), key, parameter);

        return result;
    }

    private static class ParameterInfo {
        private enum Storages {
            Ignore,     // don't save
            Destination,    // save in the destination map
            Setting,        // save in a setting
            ScanConfiguration    // save in the scan configuration map
        }
        /**
         * name is matched exactly, case included, against the launch key. parser and param may be
         * null; with a null parser the raw string is stored.
         */
        final String name;
        final Storages storage;
        final ParameterParser parser;
        final Object param;

        ParameterInfo(String name, Storages storage, ParameterParser parser, Object param) {
            this.name = name;
            this.storage = storage;
            this.parser = parser;
            this.param = param;
        }

        ParameterInfo(String name, Storages storage) { this(name, storage, null, null); }
        ParameterInfo(String name, Storages storage, ParameterParser parser) { this(name, storage, parser, null); }
}

    /**
     * Searches parameterInfos in order. An unknown key returns the bad-key message, and an Ignore
     * key returns null without storing anything.
     */
    private static String handleOneParameter(String key, String parameter, Map<String, Object> destinationMap, boolean allowed, String errorIfNotAllowed) {
        for (ParameterInfo info : parameterInfos) {
            if (info.name.equals(key)) {
                // A one-element array lets the parser hand back a converted value in place of the
                // raw string.
                Object[] value = { parameter };
                String error;

                // The parser runs before the permission check, so a malformed value for a
                // protected key reports a bad value rather than the password message.
                if (info.parser != null && (error = info.parser.parse(key, parameter, info.param, value)) != null)
                    return error;

                switch (info.storage) {
                    case Destination:
                        if (!allowed)
                            return errorIfNotAllowed;

                        destinationMap.put(key,value[0]);
                        break;

                    case Setting:
                        if (!allowed)
                            return errorIfNotAllowed;

                        // Each cast matches its parser's output. volume is a Double from
                        // doubleByPercentParser; the other keys hold Strings or null from
                        // enumParser and stringParser.
                        if (key.equals("volume"))
                            ElrolorRfidApp.settings().volume = (double)value[0];

                        if (key.equals("tagType"))
                            ElrolorRfidApp.settings().hf = ((String) value[0]).equals("hf");

                        if (key.equals("setPassword"))
                            ElrolorRfidApp.settings().scanConfigurationPassword = (String) value[0];

                        if (key.equals("titleText"))
                            ElrolorRfidApp.settings().scanTitleText = (String) value[0];

                        if (key.equals("titleImage"))
                            ElrolorRfidApp.settings().scanTitleImage = (String) value[0];
                        break;

                    case ScanConfiguration:
                        if (!allowed)
                            return errorIfNotAllowed;

                        // The value is stored under the launch key itself, and these names are the
                        // same keys that resetScanConfiguration fills.
                        ElrolorRfidApp.settings().setScanConfigurationEntry(key, value[0]);
                        break;
                }

                return null;
            }
        }

        return String.format(ElrolorRfidApp.app().getString(R.string.InvokeViaUrlBadKey), key);
    }

    /**
     * Lookup order does not matter because every name is distinct. The epcDisplay and userDisplay
     * choices come from ElrolorRfidUtil.getEpcFormatStrings(), called once when the class is
     * initialised.
     */
    private static final ParameterInfo[] parameterInfos = new ParameterInfo[] {
            new ParameterInfo("resetConfiguration", ParameterInfo.Storages.Ignore),
            new ParameterInfo("startScanning", ParameterInfo.Storages.Ignore),
            new ParameterInfo("doneUrl", ParameterInfo.Storages.Ignore),
            new ParameterInfo("password", ParameterInfo.Storages.Ignore),

            new ParameterInfo(Settings.DESTINATION_DESTINATION, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> enumParser(key, parameter, param, value), new String[] { "http", "email", "clipboard", "none" }),
            new ParameterInfo(Settings.DESTINATION_TAG_DATA_FORMAT, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> enumParser(key, parameter, param, value), new String[] { "csv", "json" }),
            new ParameterInfo(Settings.DESTINATION_HTTP_URL, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> urlParser(key, parameter, param, value)),
            new ParameterInfo(Settings.DESTINATION_HTTP_WHEN_TO_SEND, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> enumParser(key, parameter, param, value), new String[] { "batch", "each" }),
            new ParameterInfo(Settings.DESTINATION_EXTRA_PARAMETER, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> stringParser(key, parameter, param, value)),
            new ParameterInfo(Settings.DESTINATION_EMAIL_ADDRESS, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> emailAddressParser(key, parameter, param, value)),
            new ParameterInfo(Settings.DESTINATION_EMAIL_SUBJECT, ParameterInfo.Storages.Destination, (key, parameter, param, value) -> stringParser(key, parameter, param, value)),

            new ParameterInfo("volume", ParameterInfo.Storages.Setting, (key, parameter, param, value) -> doubleByPercentParser(key, parameter, param, value)),
            new ParameterInfo("tagType", ParameterInfo.Storages.Setting, (key, parameter, param, value) -> enumParser(key, parameter, param, value), new String[] { "uhf", "hf"}),
            new ParameterInfo("setPassword", ParameterInfo.Storages.Setting, (key, parameter, param, value) -> stringParser(key, parameter, param, value)),
            new ParameterInfo("titleText", ParameterInfo.Storages.Setting, (key, parameter, param, value) -> stringParser(key, parameter, param, value)),
            new ParameterInfo("titleImage", ParameterInfo.Storages.Setting, (key, parameter, param, value) -> stringParser(key, parameter, param, value)),

            new ParameterInfo("geigerMode", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> booleanParser(key, parameter, param, value)),
            new ParameterInfo("power", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> doubleByPercentParser(key, parameter, param, value)),
            new ParameterInfo("readUserMemoryMin", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> numberOfBytesParser(key, parameter, param, value)),
            new ParameterInfo("readUserMemoryMax", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> numberOfBytesParser(key, parameter, param, value)),
            new ParameterInfo("readTidMemoryMin", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> numberOfBytesParser(key, parameter, param, value)),
            new ParameterInfo("readTidMemoryMax", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> numberOfBytesParser(key, parameter, param, value)),

            new ParameterInfo("location", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> booleanParser(key, parameter, param, value)),
            new ParameterInfo("maxRoundsPerSecond", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> integerParser(key, parameter, param, value), new int[] { 0, 100 }),
            new ParameterInfo("restartSeconds", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> integerParser(key, parameter, param, value), new int[] { 0, 60 * 60 }),
            new ParameterInfo("maxTagsToFind", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> integerParser(key, parameter, param, value), new int[] { 0, 100 }),

            new ParameterInfo("epcDisplay", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> enumParser(key, parameter, param, value), ElrolorRfidUtil.getEpcFormatStrings()),
            new ParameterInfo("userDisplay", ParameterInfo.Storages.ScanConfiguration, (key, parameter, param, value) -> enumParser(key, parameter, param, value), ElrolorRfidUtil.getEpcFormatStrings()),
    };

    /**
     * parse the app launch parameters
     */
    public static void parseApp(String intentUri, V8Object params) {
        String source = ElrolorRfidApp.javascript().getString(params, "source");
        String scanConfigurationPassword = ElrolorRfidApp.settings().scanConfigurationPassword;

        // The script source is protected by the same configuration password as the scan settings.
        if (source != null && scanConfigurationPassword != null && !scanConfigurationPassword.equals(getLaunchParameter(params, "password"))) {
            // Dropping source here means the script path is left alone. developerMode is still
            // applied and saved below.
            UgiUiUtil.showOk(Ugi.getSingleton().getCurrentActivity(), ElrolorRfidApp.app().getString(R.string.InvokeViaUrlErrorTitle), ElrolorRfidApp.app().getString(R.string.ScanConfigurationPasswordIncorrect));
            source = null;
        }

        // An empty source clears the script path, a non-empty one replaces it, and a missing one
        // leaves it unchanged.
        if (source != null)
            ElrolorRfidApp.settings().jsFilePath = source.length() > 0 ? source : null;

        // A missing developerMode parameter keeps the current value, which is passed in as the
        // default.
        ElrolorRfidApp.settings().developerMode = getLaunchParameterBoolean(params, "developerMode", ElrolorRfidApp.settings().developerMode);

        ElrolorRfidApp.settings().save();

        // Reloads whenever a source was accepted, including the empty one that cleared the path.
        if (source != null) {
            doReloadWhenAble();
        }
    }

    // reload the javascript once there is a current activity, polling until then
    private static void doReloadWhenAble() {
        // Checks every 100 ms on the main thread until an activity exists, then reloads after one
        // more 100 ms delay.
        if (ElrolorRfidActivity.getCurrentElrolorRfidActivity() != null) {
            Util.runOnMainThreadDelayed(100, () -> ElrolorRfidApp.javascript().reloadJavascript());
        }
        else {
            Util.runOnMainThreadDelayed(100, () -> doReloadWhenAble());
        }
    }
}
