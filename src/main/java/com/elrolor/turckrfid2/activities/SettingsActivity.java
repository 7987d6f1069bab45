/*
 * Builds the settings screen as a list of slider, action, yes/no and category items for
 * StaticListActivity, and runs the dialog chains those items start. Which items appear depends on
 * whether the Ugi singleton is connected, on Ugi.isPD67(), and on showAdvancedSettings, which is
 * read from the screen's JavaScript object. updateUI is called on resume, on connection changes
 * and after actions that change state. Settings edits go through ElrolorRfidApp.settings() and are
 * followed by save(). Longer flows hand off through callbacks: password entry and region loading,
 * then reset or fast region set; and channel choice, version choice, confirmation, download and a
 * firmware update with progress.
 */
package com.elrolor.turckrfid2.activities;

import android.text.InputType;

import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFirmwareUpdateInfo;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends StaticListActivity {

    @Override
    protected void onCreateWithJsObject() {
        // The flag is set before calling the superclass, so it is already in place if the list is
        // built during that call; false is the fallback value passed to getBoolean.
        showAdvancedSettings = ElrolorRfidApp.javascript().getBoolean(v8Object, "showAdvancedSettings", false);
        super.onCreateWithJsObject();
    }

    /**
     * Gates the Advanced and Developer sections in createListItems; it is only set in
     * onCreateWithJsObject.
     */
    private boolean showAdvancedSettings;

    /**
     * Connecting or disconnecting changes which items createListItems adds, because several of
     * them check isConnected(), so the UI is refreshed here.
     */
    @Override
    public void connectionStateChanged() {
        super.connectionStateChanged();
        updateUI();
    }

    /**
     * Refreshing on resume lets values changed on other screens, such as the saved configurations
     * or the custom script path, show up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected List<StaticListItem> createListItems() {
        // Items are added in a fixed order, and each condition is evaluated only when the list is
        // built, not when an item is tapped.
        List<StaticListItem> result = new ArrayList<>();

        result.add(new StaticListItem_Slider(getString(R.string.PowerVolumeAlertVolumeLabel))
                .withInitialValue(ElrolorRfidApp.settings().volume)
                .withDisplayPercentage(true)
                .withAction(volume -> {
                    // Every slider change is written and saved at once; there is no separate
                    // confirm step.
                    ElrolorRfidApp.settings().volume = volume;
                    ElrolorRfidApp.settings().save();
                }));

        // Named reference to this screen, shared by the callbacks below.
        final SettingsActivity activity = this;

        result.add(new StaticListItem_Action(getString(R.string.SettingsPageVersionInformationLabel))
                .withAction(() -> UgiUiUtil.showVersionAlert(activity, null, false)));

        // The password item needs a connected device, and its details text reports whether a
        // password exists at the moment the list is built.
        if (Ugi.getSingleton().isConnected()) {
            // requireGrokkerPassword gets three arguments. The first opens the text input and
            // keeps its handle in grokkerPasswordDialog. The second hides that dialog and clears
            // the field. The third is true. Both the OK path, after setGrokkerPassword answers,
            // and the input's cancel callback call finishedRequireGrokkerPasswordAction.
            result.add(new StaticListItem_Action(getStringWithDeviceName(R.string.SettingsPageGrokkerPassword))
                    .withDetails(getStringWithDeviceName(
                            Ugi.getSingleton().grokkerPasswordExists() ? R.string.SettingsPageGrokkerPasswordExists : R.string.SettingsPageGrokkerPasswordDoesNotExist
                    ))
                    .withAction(() -> activity.requireGrokkerPassword(
                            () -> grokkerPasswordDialog = UgiUiUtil.showTextInput(activity,
                            activity.getStringWithDeviceName(R.string.SettingsPageGrokkerPassword),
                            "@left@" + activity.getStringWithDeviceName(R.string.SettingsPageSetGrokkerPasswordBody),
                            "",
                            null,
                            InputType.TYPE_CLASS_TEXT,
                            null, false, (text, checked) -> {
                        // The waiting indicator covers the device call and is hidden first in the
                        // callback, before any result dialog or toast is shown.
                        UgiUiUtil.showWaiting(activity,activity.getString(R.string.SettingsPageSetGrokkerPasswordWaiting));
                        Ugi.getSingleton().setGrokkerPassword(text, returnValue -> {
                            UgiUiUtil.hideWaiting();
                            activity.finishedRequireGrokkerPasswordAction();
                            // On success the UI is refreshed so the details text switches to the
                            // "exists" string. Any other return value is formatted into the
                            // failure message.
                            if (returnValue == Ugi.GrokkerPasswordReturnValues.SUCCESS) {
                                UgiUiUtil.showToast(activity, activity.getStringWithDeviceName(R.string.SettingsPageGrokkerPassword), activity.getString(R.string.ReadWritePageAlertBodySuccessful));
                                activity.updateUI();
                            } else {
                                UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsPageGrokkerPassword),
                                        String.format(activity.getString(R.string.ReadWritePageFailedAlertBody), returnValue));
                            }
                        });
                    }, () -> activity.finishedRequireGrokkerPasswordAction(), null),
                            () -> {
                                UgiUiUtil.hideUI(grokkerPasswordDialog);
                                grokkerPasswordDialog = null;
                            }, true)));
        }

        // There are three cases. A null address gives the "none" string. An address with
        // sendDataEmailNotes set gives the address, a comma and the prompt-for-note text.
        // Otherwise the address is shown alone.
        String emailSummary = ElrolorRfidApp.settings().sendDataEmailAddress != null ?
                (ElrolorRfidApp.settings().sendDataEmailNotes ? ElrolorRfidApp.settings().sendDataEmailAddress + ", " + getString(R.string.SettingsEmailPromptForNote) : ElrolorRfidApp.settings().sendDataEmailAddress) :
                getString(R.string.SettingsEmailAddressNone);

        result.add(new StaticListItem_Action(getString(R.string.SettingsEmailAddress))
                .withDetails(emailSummary)
                .withAction(() -> activity.promptForSettingsEmailAddress(false, true, () -> activity.updateUI())));

        // The count is captured when the list is built, so the confirmation and the toast report
        // this number rather than a recount at tap time.
        int numSavedConfigurations = ElrolorRfidApp.settings().savedConfigurations.size();
        // With no saved configurations the delete item is left out entirely.
        if (numSavedConfigurations > 0) {
            result.add(new StaticListItem_Action(getString(R.string.SettingsDeleteSavedData))
                    .withAction(() ->
                            UgiUiUtil.showOkCancel(activity,
                                    activity.getString(R.string.SettingsDeleteSavedData),
                                    String.format(activity.getString(R.string.SettingsDeleteSavedDataConfirmation), numSavedConfigurations),
                                    "", "",
                                    () -> {
                                        // The list is cleared and saved before updateUI, so the
                                        // rebuilt list no longer has this item because the count
                                        // is now zero.
                                        ElrolorRfidApp.settings().savedConfigurations.clear();
                                        ElrolorRfidApp.settings().save();
                                        activity.updateUI();
                                        UgiUiUtil.showToast(activity,
                                                activity.getString(R.string.SettingsDeleteSavedData),
                                                String.format(activity.getString(R.string.SettingsDeleteSavedDataToast), numSavedConfigurations));
                                    },
                                    null)));
        }

        // The audio reconfiguration and audio jack items both have the same non-PD67 condition,
        // but they are checked separately.
        if (!Ugi.isPD67()) {
            result.add(new StaticListItem_Action(getString(R.string.SettingsPageAndroidAudioReconfigurationLabel))
                    .withAction(() -> Ugi.getSingleton().invokeAudioReconfiguration()));
        }

        if (!Ugi.isPD67()) {
            result.add(new StaticListItem_Action(getString(R.string.SettingsPageAndroidSetAudioJackLocationLabel))
                    .withAction(() -> Ugi.getSingleton().invokeAudioJackLocation()));
        }

        // The header appears only when at least one item below it will. Reset and set region need
        // a connection. Fast set region needs a non-PD67 device. Firmware needs both. So
        // "connected or not PD67" matches exactly the case where at least one of them is added.
        if (showAdvancedSettings && (Ugi.getSingleton().isConnected() || !Ugi.isPD67())) {
            result.add(new StaticListItem_Category(getString(R.string.SettingsAdvanced)));
        }

        if (showAdvancedSettings && Ugi.getSingleton().isConnected()) {
            result.add(new StaticListItem_Action(getStringWithDeviceName(R.string.SettingsPageResetPD20))
                    .withAction(() -> activity.doResetPD20()));
        }

        if (showAdvancedSettings && Ugi.getSingleton().isConnected()) {
            result.add(new StaticListItem_Action(getString(R.string.SettingsPageVersionSetRegionLabel))
                    .withAction(() -> Ugi.getSingleton().invokeSetRegion(true)));
        }

        if (!Ugi.isPD67() && showAdvancedSettings) {
            result.add(new StaticListItem_Action(getString(R.string.SettingsFastSetRegion))
                    .withAction(() -> activity.doFastSetRegion()));
        }

        if (showAdvancedSettings && !Ugi.isPD67() && Ugi.getSingleton().isConnected()) {
            result.add(new StaticListItem_Action(getStringWithDeviceName(R.string.SettingsFirmwareUpdate))
                    .withAction(() -> activity.doFirmware()));
        }

        // The Developer section has no connection or device checks; only the advanced flag
        // controls it.
        if (showAdvancedSettings) {
            result.add(new StaticListItem_Category(getString(R.string.SettingsDeveloper)));

            result.add(new StaticListItem_YesNo(getString(R.string.DeveloperMode))
                    .withDetails(getString(R.string.SettingsDeveloperModeDetails))
                    .withDetailsButtonText(getString(R.string.DetailedDescription))
                    .withInitialValue(ElrolorRfidApp.settings().developerMode)
                    .withAction(developerMode -> {
                        ElrolorRfidApp.settings().developerMode = developerMode;
                        ElrolorRfidApp.settings().save();
                    }));

            // The details show the current script path, or the generic explanation when no path is
            // set.
            result.add(new StaticListItem_Action(getString(R.string.SettingsCustomApp))
                    .withDetails(ElrolorRfidApp.settings().jsFilePath == null ? getString(R.string.SettingsCustomAppDetails) : ElrolorRfidApp.settings().jsFilePath)
                    .withAction(() -> activity.doCustomApp()));

            // A tap loads the sample list with internal entries included. A long click loads it
            // with internal categories and apps removed.
            if (ElrolorRfidApp.getExposeLoadSampleScripts()) {
                result.add(new StaticListItem_Action("use a sample script")
                        .withAction(() -> doSampleApp(true))
                        .withLongClickAction(() -> doSampleApp(false))
                );
            }
        }

        return result;
    }

    /**
     * Fetches the sample list from the server, shows an error dialog if the result is null, and
     * otherwise optionally strips internal entries before opening SampleAppCategoriesActivity with
     * the list.
     */
    private void doSampleApp(final boolean includeInternal) {
        final SettingsActivity activity = this;
        UgiUiUtil.showWaiting(this, "loading sample script list");
        // The cast picks the generic completion type, so the lambda gets a typed SampleAppList.
        UgiServer.getSingleton().apiGet("/firmware/elrolorRfidSampleApps", SampleAppList.class,
                (UgiServer.ApiJsonCompletion<SampleAppList>) (sampleAppList, status) -> {
                    UgiUiUtil.hideWaiting();
                    if (sampleAppList == null) {
                        UgiUiUtil.showOk(activity, "use a sample script", "error loading sample script list");
                    } else {
                        if (!includeInternal) {
                            // Entries are removed in place. After each remove the index is
                            // decremented so that the element shifted into that slot is checked
                            // too. For example, with categories [A internal, B internal, C], i=0
                            // removes A and steps back to -1, the loop comes back to 0, removes B,
                            // and then checks C.
                            for (int i = 0; i < sampleAppList.categories.size(); i++) {
                                if (sampleAppList.categories.get(i).internal) {
                                    sampleAppList.categories.remove(i);
                                    i--;
                                } else {
                                    // Non-internal categories are kept, but their internal apps
                                    // are filtered out with the same remove-and-step-back pattern.
                                    SampleAppCategory category = sampleAppList.categories.get(i);
                                    for (int j = 0; j < category.apps.size(); j++) {
                                        if (category.apps.get(j).internal) {
                                            category.apps.remove(j);
                                            j--;
                                        }
                                    }
                                }
                            }
                        }
                        activity.startActivityWithTransition(SampleAppCategoriesActivity.class, sampleAppList, null);
                    }
                });
    }

    /**
     * Plain classes with public fields, shaped like the server response; SampleAppList.class is
     * passed to apiGet as the result type.
     */
    static class SampleAppList {
        public List<SampleAppCategory> categories;
    }

    static class SampleAppCategory {
        public String name;
        public String details;
        public List<SampleApp> apps;
        public boolean internal;
    }

    static class SampleApp {
        public String displayName;
        public String details;
        public String fileName;
        public boolean internal;
    }

    private void doCustomApp() {
        UgiUiUtil.showTextInput(this, getString(R.string.SettingsCustomApp), getString(R.string.SettingsCustomAppUrlPrompt), "", ElrolorRfidApp.settings().jsFilePath,
                InputType.TYPE_CLASS_TEXT, null, false, (text, checked) -> {
                    // Empty input becomes null, which is passed to loadCustomAppWithPath as "no
                    // path". The input starts out filled with the current path.
                    String jsFilePath = text.length() == 0 ? null : text;
                    ElrolorRfidApp.app().loadCustomAppWithPath(jsFilePath);
                }, null, null);
    }

    /**
     * Receives the region names after the password is accepted and the regions have loaded.
     */
    private interface EnterPasswordAndLoadRegionsCompletion {
        void exec(String[] regionNames);
    }

    /**
     * Handle to the open password input, so the cleanup callback passed to requireGrokkerPassword
     * can hide it. It is null when no such dialog is open.
     */
    private Object grokkerPasswordDialog;

    /**
     * Asks for a password, trims it, and passes it to getRegionNames. On failure it shows either
     * the incorrect-password message (HTTP 401) or a general loading error. The completion runs
     * only when regions are not null.
     */
    private void enterPasswordAndLoadRegions(String actionDescription, EnterPasswordAndLoadRegionsCompletion completion) {
        final SettingsActivity activity = this;
        UgiUiUtil.showTextInput(this, actionDescription, getString(R.string.SettingsEnterPassword), "", null, InputType.TYPE_CLASS_TEXT, null, false, (text, checked) -> {
            UgiUiUtil.showWaiting(activity, getString(R.string.SettingsLoadingRegions));
            Ugi.getSingleton().getRegionNames(false, false, 6, text.trim(), (regions, firmwareVersion, returnCode) -> {
                UgiUiUtil.hideWaiting();
                if (regions == null) {
                    UgiUiUtil.showOk(activity, actionDescription,
                            activity.getString(returnCode == HttpURLConnection.HTTP_UNAUTHORIZED ? R.string.SettingsIncorrectPassword : R.string.SettingsErrorLoadingRegions));
                } else {
                    completion.exec(regions);
                }
            });
        }, null, null);
    }

    /**
     * The region name chosen from the loaded list is passed as the argument when
     * FastSetRegionActivity is started.
     */
    private void doFastSetRegion() {
        final SettingsActivity activity = this;
        enterPasswordAndLoadRegions(getString(R.string.SettingsFastSetRegion), regions ->
                UgiUiUtil.showChoices(activity, regions, -1, activity.getString(R.string.SettingsFastSetRegion), null, activity.getString(R.string.SettingsSet), true, (index, displayName) -> {
                    activity.startActivityWithTransition(FastSetRegionActivity.class, displayName, null);
                }, null, null));
    }

    /**
     * The region list is not used here. A successful load only acts as the password check before
     * resetGrokker runs.
     */
    private void doResetPD20() {
        final SettingsActivity activity = this;
        enterPasswordAndLoadRegions(getString(R.string.SettingsPageResetPD20), regions -> {
            UgiUiUtil.showWaiting(activity, activity.getString(R.string.SettingsPageResetPD20));
            Ugi.getSingleton().resetGrokker(result -> {
                UgiUiUtil.hideWaiting();
                // The UI is refreshed after the reset, whatever its result, because the device
                // state may have changed.
                activity.updateUI();
                UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsPageResetPD20),
                        result ? activity.getString(R.string.ReadWritePageAlertBodySuccessful) : activity.getString(R.string.Failed));
            });
        });
    }

    /**
     * Offers the two fixed channel names; the choice is passed on to doFirmwareHaveChannel.
     */
    private void doFirmware() {
        final SettingsActivity activity = this;
        UgiUiUtil.showMenu(this, getString(R.string.SettingsFirmwareSelectChannel), null, new UgiUiUtil.MenuTitleAndHandler("release", () -> {
            activity.doFirmwareHaveChannel("release");
        }), new UgiUiUtil.MenuTitleAndHandler("development", () -> {
            activity.doFirmwareHaveChannel("development");
        }));
    }


    /**
     * Loads the available updates for the channel and shows one menu entry per update. A null
     * result shows a failure dialog.
     */
    private void doFirmwareHaveChannel(String channel) {
        final SettingsActivity activity = this;
        UgiUiUtil.showWaiting(this, getString(R.string.SettingsLoadingFirmware));
        Ugi.getSingleton().loadUpdatesFromChannel(channel, true, updates -> {
            UgiUiUtil.hideWaiting();
            if (updates == null) {
                UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsFirmwareUpdate), activity.getString(R.string.Failed));
            } else {
                Collection<UgiUiUtil.MenuTitleAndHandler> menuItems = new ArrayList<UgiUiUtil.MenuTitleAndHandler>();
                for (final UgiFirmwareUpdateInfo updateInfo : updates) {
                    // Locale.ENGLISH keeps the digits ASCII. For example, 1, 2, 3 with an empty Hf
                    // suffix gives "1.2.3".
                    final String versionDescription = String.format(Locale.ENGLISH, "%1$d.%2$d.%3$d%4$s",
                            updateInfo.getSoftwareVersionMajor(), updateInfo.getSoftwareVersionMinor(), updateInfo.getSoftwareVersionBuild(), activity.getHfString(updateInfo));
                    menuItems.add(new UgiUiUtil.MenuTitleAndHandler(
                            versionDescription,
                            () -> activity.doFirmwareHaveInfo(updateInfo)));
                }
                UgiUiUtil.showMenu(activity, activity.getString(R.string.SettingsFirmwareSelectVersion), null, menuItems.toArray(new UgiUiUtil.MenuTitleAndHandler[0]));
            }
        });
    }

    /**
     * The confirmation text is formatted with the version numbers, the Hf suffix and the update
     * notes. Only OK continues to the download.
     */
    private void doFirmwareHaveInfo(UgiFirmwareUpdateInfo updateInfo) {
        String hfString = getHfString(updateInfo);
        final SettingsActivity activity = this;
        UgiUiUtil.showOkCancel(this, getString(R.string.SettingsFirmwareUpdate),
                String.format(getString(R.string.SettingsFirmwareUpdateConfirmation),
                     updateInfo.getSoftwareVersionMajor(), updateInfo.getSoftwareVersionMinor(), updateInfo.getSoftwareVersionBuild(), hfString, updateInfo.getNotes()), "", "",
                     () -> {
                         activity.doFirmwareHaveInfoAfterConfirmation(updateInfo);
                     }, null);
    }

    private void doFirmwareHaveInfoAfterConfirmation(UgiFirmwareUpdateInfo updateInfo) {
        final SettingsActivity activity = this;
        UgiUiUtil.showWaiting(activity, getString(R.string.SettingsLoadingFirmware));
        // The update files are loaded by name and Hf name first. The firmware transfer starts only
        // if that load succeeds.
        Ugi.getSingleton().loadUpdate(updateInfo.getName(), updateInfo.getHfName(), success -> {
            UgiUiUtil.hideWaiting();
            if (!success) {
                UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsFirmwareUpdate), activity.getString(R.string.Failed));
            } else {
                // Cancel is only offered until the first progress report replaces the waiting dialog
                final boolean[] pseudoCancelPossible = { true };
                final boolean[] pseudoCancelled = { false };
                // The first waiting dialog shows 0/10000, which formats as "0%", and is the only
                // one given a cancel callback; that callback just sets pseudoCancelled.
                UgiUiUtil.showWaiting(activity, getUpdateMessage(0, 10000), () -> {
                    pseudoCancelled[0] = true;
                });
                Ugi.getSingleton().firmwareUpdate(true, new Ugi.FirmwareUpdateDelegate() {
                    @Override
                    public boolean firmwareUpdateProgress(int bytesTransferred, int totalBytes, boolean cancelled) {
                        // The first progress report that is not cancelled replaces the cancellable
                        // dialog with one that has no cancel callback. Every later report only
                        // updates the text.
                        if (pseudoCancelPossible[0] && !cancelled) {
                            UgiUiUtil.hideWaiting();
                            UgiUiUtil.showWaiting(activity, getUpdateMessage(bytesTransferred, totalBytes));
                            pseudoCancelPossible[0] = false;
                        } else {
                            UgiUiUtil.updateWaiting(getUpdateMessage(bytesTransferred, totalBytes));
                        }
                        // The cancel flag is handed back to firmwareUpdate on each progress
                        // report.
                        return pseudoCancelled[0];
                    }

                    @Override
                    public void firmwareUpdateCompleted(Ugi.FirmwareUpdateReturnValues returnValue, int statusCode) {
                        UgiUiUtil.hideWaiting();
                        // If the user cancelled, no result dialog is shown after the waiting
                        // indicator is hidden.
                        if (!pseudoCancelled[0]) {
                            UgiUiUtil.showOk(activity, activity.getStringWithDeviceName(R.string.SettingsFirmwareUpdate),
                                    returnValue == Ugi.FirmwareUpdateReturnValues.SUCCESS ? activity.getString(R.string.ReadWritePageAlertBodySuccessful) : activity.getString(R.string.Failed));
                        }
                    }
                });
            }
        });
    }

    private String getHfString(UgiFirmwareUpdateInfo updateInfo) {
        // The suffix is empty unless the connected reader has Hf and the update has an Hf name.
        return Ugi.getSingleton().getHasHfReader() && updateInfo.getHfName() != null ?
                String.format(getString(R.string.UgiReaderDescriptionConnectedHf), updateInfo.getHfVersionMajor(), updateInfo.getHfVersionMinor(), updateInfo.getHfVersionBuild()) : "";
    }

    final String getUpdateMessage(int bytesTransferred, int totalBytes) {
        // The percentage is rounded to whole numbers: 512 of 1024 gives "50%" and 1 of 3 gives
        // "33%".
        return String.format(Locale.ENGLISH, "%.0f%%", 100d * bytesTransferred / totalBytes);
    }

}
