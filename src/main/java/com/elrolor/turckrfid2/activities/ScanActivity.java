/*
 * Runs an RFID scan screen: it starts an inventory, collects each tag the reader reports into a
 * list view, and defers to a JavaScript page object for scan configuration, accepting tags,
 * display text and handling the result. A start runs in stages: fetch the config and destination
 * from JS, optionally get location permission and services, let the destination run its pre-send
 * step, then start the inventory and a one-second count/time timer. Stopping waits for the
 * inventory to end, hands the tags to the JS afterScan function, and releases JS objects unless a
 * timed restart is in progress. The shared counter startScanningId cancels restart callbacks made
 * stale by a later start or stop. JS calls sendTag and sendTags through the nested wrapper class;
 * these match JS tags back to found tags by epcHex and send them through the destination, queuing
 * a failed send when the destination offers a queued item.
 */
package com.elrolor.turckrfid2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.AppFunctions;
import com.elrolor.turckrfid2.FoundTag;
import com.elrolor.turckrfid2.InvokeViaUrl;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.UgiLocation;
import com.elrolor.turckrfid2.destination.Destination;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the inventory listener interfaces so the RFID library reports stops, newly found tags
 * and history ticks to this activity.
 */
public class ScanActivity extends ElrolorRfidActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryHistoryIntervalListener {
    //region JS->Java wrappers
    public static class _elrolor_ui_ScanPage extends ElrolorRfidActivity._elrolor_ui_Page {
        public static ScanActivity getScanActivity(V8Object v8Object) {
            return (ScanActivity) Javascript.getAssociatedObject(v8Object);
        }

        public boolean isScanning(V8Object v8Object) {
            // Ignores the page object and reports whether the library singleton has any active
            // inventory.
            return Ugi.getSingleton().getActiveInventory() != null;
        }
        public String getDefaultDisplayTextForTag(V8Object v8Object, V8Object tag) {
            return getScanActivity(v8Object).getDefaultDisplayTextForTag(tag);
        }
        public String getDefaultDetailDisplayTextForTag(V8Object v8Object, V8Object tag) {
            return getScanActivity(v8Object).getDefaultDetailDisplayTextForTag(tag);
        }
        public void sendTag(V8Object v8Object, V8Object tag) {
            getScanActivity(v8Object).sendTag(tag);
        }
        public void sendTags(V8Object v8Object, V8Array tags, boolean showPleaseWaitWhileTransferring, V8Function completion) {
            getScanActivity(v8Object).sendTags(tags, showPleaseWaitWhileTransferring, completion);
        }
    }
    //endregion

    private static final String TITLE_IMAGE_FILE = "titleImage.png";

    /**
     * Tags in the order they were accepted; list rows map one-to-one onto this list's indexes, and
     * it is cleared at every fresh start and restart.
     */
    private final List<FoundTag> foundTags = new ArrayList<>();
    private OurListAdapter listAdapter;
    private Destination destination;
    /**
     * JS handles held from a start until a stop that is not a restart, when they are released.
     */
    private V8Object appScanConfig, destinationV8Object;
    /**
     * doneUrl is set only from launch parameters and is consumed once, after the next stop.
     */
    private String userDisplay, epcDisplay, doneUrl;
    /**
     * A null value ends the one-second refresh loop, because the posted runnable checks this field
     * before reposting itself.
     */
    private Handler updateTimerHandler = null;
    /**
     * startScanningId is incremented on every start and stop, so a scheduled restart fires only if
     * nothing else happened in between; restartSeconds is read from the scan config, and 0
     * disables restarting.
     */
    private int startScanningId = 0, restartSeconds;
    /**
     * The change listener handle is registered in onResume and removed in onPause;
     * sendTagsAlertCompletion holds the pending JS completion of the latest sendTags.
     */
    private Runnable queuedActionsChangeHandler, sendTagsAlertCompletion;
    /**
     * Handle of the alert currently shown for a sendTags result, kept so clearSendTagsAlert can
     * dismiss it.
     */
    private Object sendTagsAlert;

    @Override
    protected void onCreateWithJsObject() {
        setContentView(R.layout.activity_scan);
        super.onCreateWithJsObject();

        ListView listView = findViewById(R.id.scan_tag_list);
        listAdapter = new OurListAdapter();
        listView.setAdapter(listAdapter);
        // Uses the clicked row position directly as an index into foundTags, which matches how the
        // adapter maps positions.
        listView.setOnItemClickListener((parent, v, position, id) -> handleTagTouched(foundTags.get(position)));

        // Launch details come from properties on the JS page object; the parameters handle is
        // released once handling is done.
        String launchAction = ElrolorRfidApp.javascript().getString(v8Object, "launchAction");
        if (launchAction != null) {
            String launchPath = ElrolorRfidApp.javascript().getString(v8Object, "launchPath");
            V8Object launchParameters = ElrolorRfidApp.javascript().getObject(v8Object, "launchParameters");
            handleLaunchParameters(launchAction, launchPath, launchParameters);
            launchParameters.release();
        }

        // Auto-start is off unless the JS object sets startScanning.
        if (ElrolorRfidApp.javascript().getBoolean(v8Object, "startScanning", false))
            startScanning();
    }

    public void handleLaunchParameters(String action, String actionData, V8Object parameters) {
        // check possible change in title stuff
        String oldTitleImage = ElrolorRfidApp.settings().scanTitleImage;
        // The old title image setting is captured before parsing because parsing can change the
        // settings, and titleImagePossiblyChanged compares the two values.
        InvokeViaUrl.ParseScanReturn parseScanReturn = InvokeViaUrl.parseScan(this, actionData, parameters);
        titleImagePossiblyChanged(oldTitleImage);
        updateUI();
        if (parseScanReturn.startScanning) {
            final boolean scanning = Ugi.getSingleton().getActiveInventory() != null;
            // A second start request during a scan is dropped along with its doneUrl, so the
            // running scan keeps its original done target.
            if (scanning) {
                Ugi.log("ignoring startScanning because we are already scanning");
            } else {
                doneUrl = parseScanReturn.doneUrl;
                startScanning();
            }
        }
    }

    @Override
    public void releaseJsObject() {
        // Found tags are emptied before the superclass releases the JS object.
        emptyDisplayedTags();
        super.releaseJsObject();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismisses any sendTags alert left from before the pause and runs its pending completion,
        // so JS is never left waiting on it.
        clearSendTagsAlert();

        // update queued actions
        queuedActionsChangeHandler = ElrolorRfidApp.ugiQueuedActions().addChangeListener(this::updateUI);
        updateUI();
    }
    @Override
    public void onPause() {
        super.onPause();

        ElrolorRfidApp.ugiQueuedActions().removeChangeListener(queuedActionsChangeHandler);
        queuedActionsChangeHandler = null;
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        updateTitleViewTextAndImage();
    }

    @Override
    protected void parsePredefinedFooterObject(String itemName, String[] title, Runnable[] action) {
        // Fills the title[0] and action[0] out-slots based on the current inventory state, so the
        // footer has to be rebuilt (updateFooter) after each state change; pauseResume and
        // configure leave both slots unset when they do not apply.
        switch (itemName) {
            case "startStop":
                if (Ugi.getSingleton().getActiveInventory() != null) {
                    title[0] = getString(R.string.ScanPageFooterStop);
                    // A footer stop counts as user-initiated and is not a restart.
                    action[0] = () -> stopScanning(false, true, null);
                } else {
                    title[0] = getString(R.string.ScanPageFooterStart);
                    action[0] = () -> startScanning();
                }
                break;
            case "pauseResume":
                if (Ugi.getSingleton().getActiveInventory() != null) {
                    if (Ugi.getSingleton().getActiveInventory().isPaused()) {
                        title[0] = getString(R.string.ScanPageFooterResume);
                        action[0] = () -> {
                            Ugi.getSingleton().getActiveInventory().resumeInventory();
                            updateFooter();
                        };
                    } else {
                        title[0] = getString(R.string.ScanPageFooterPause);
                        action[0] = () -> {
                            Ugi.getSingleton().getActiveInventory().pauseInventory();
                            updateFooter();
                        };
                    }
                }
                break;
            case "configure":
                if (Ugi.getSingleton().getActiveInventory() == null) {
                    title[0] = getString(R.string.ScanConfigure);
                    // Opening the configure screen requires the scan configuration password.
                    action[0] = () -> ElrolorRfidApp.settings().doActionProtectedByScanConfigurationPassword(this,
                            () -> startActivityWithTransition(ScanConfigureActivity.class));
                }
                break;

            default:
                super.parsePredefinedFooterObject(itemName, title, action);
                break;
        }
    }

    /**
     * Precedence: a response message first, then a response page or URL, otherwise the JS
     * tagTouched handler; while scanning, the first two stop the scan (not user-initiated) and act
     * only after it has stopped.
     */
    private void handleTagTouched(FoundTag tag) {
        if (tag.responseMessage != null)
            // don't show popup if we are still scanning, just go immediately, and stop scanning
            if (Ugi.getSingleton().getActiveInventory() != null)
                stopScanning(false, false, () -> {
                    handleTagTouchedText(tag.responseMessage);
                });
            else
                handleTagTouchedText(tag.responseMessage);
        else if (tag.responseHtml != null || tag.responseUrl != null)
            // don't show page if we are still scanning, just go immediately, and stop scanning
            if (Ugi.getSingleton().getActiveInventory() != null)
                stopScanning(false, false, () -> {
                    showUrlOrHtmlPage(tag.responseUrl, tag.responseHtml, null);
                });
            else
                showUrlOrHtmlPage(tag.responseUrl, tag.responseHtml, null);
        else {
            // A fresh JS tag object is built for the call and released afterwards.
            V8Object tagV8Object = tag.getV8Object();
            ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "tagTouched", false, tagV8Object);
            tagV8Object.release();
        }
    }
    private void handleTagTouchedText(String message) {
        UgiUiUtil.showOk(this, "tag found", message);
    }

    //region Title View / Image
    public void titleImagePossiblyChanged(String oldTitleImage) {
        if (oldTitleImage == null && ElrolorRfidApp.settings().scanTitleImage == null)
            return;
        if (oldTitleImage != null && oldTitleImage.equals(ElrolorRfidApp.settings().scanTitleImage))
            return;
        // title image might have changed
        new File(getFilesDir(), TITLE_IMAGE_FILE).delete();
        loadLogoIfExistsAndNotLoaded();
        updateTitleViewTextAndImage();
    }

    private void loadLogoIfExistsAndNotLoaded() {
        if (ElrolorRfidApp.settings().scanTitleImage != null) {
            final ScanActivity activity = this;
            // On any non-200 status the setting is cleared and saved, so the download is not
            // retried; status 0 is reported as a refused connection, and the title is refreshed in
            // every case.
            UgiServer.getSingleton().loadFile(ElrolorRfidApp.settings().scanTitleImage, new File(getFilesDir(), TITLE_IMAGE_FILE), (statusCode, statusText, headers) -> {
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // if we tried to download but we couldn't get it, alert the user but don't stop them
                    ElrolorRfidApp.settings().scanTitleImage = null;
                    ElrolorRfidApp.settings().save();
                    UgiUiUtil.showOk(activity, getString(R.string.ScanPageCannotLoadTitleImage), statusCode == 0 ? getString(R.string.ConnectionRefused) : statusText);
                }
                updateTitleViewTextAndImage();
            });
        }
    }

    @Override
    public String getTitleTextToUse() {
        String rtn;
        if (ElrolorRfidApp.settings().scanTitleText != null)
            rtn = ElrolorRfidApp.settings().scanTitleText;
        else
            rtn = super.getTitleTextToUse();
        // With a title of "Scan" and 3 queued actions the result is "Scan " followed by the
        // formatted queued suffix; with a null title it is the suffix alone.
        int queuedCount = ElrolorRfidApp.ugiQueuedActions().getQueuedCount();
        return queuedCount > 0 ?
            (rtn == null ? "" : (rtn+" "))+
            String.format(getString(R.string.ScanPageTitleSuffixQueued), queuedCount)
            : rtn;
    }

    @Override
    public boolean getTitleImageToUse(Javascript.GetImageCompletion completion) {
        // Calls the completion synchronously on every path, with null when the cached file is
        // missing or cannot be decoded, and returns true only when an image was delivered.
        final File img = new File(getFilesDir(), TITLE_IMAGE_FILE);
        if (img.exists()) {
            Bitmap bitmapDownloaded = BitmapFactory.decodeFile(img.getAbsolutePath());
            if (bitmapDownloaded != null) {
                completion.exec(new BitmapDrawable(getResources(), bitmapDownloaded));
                return true;
            }
        }
        completion.exec(null);
        return false;
    }
    //endregion

    private void emptyDisplayedTags() {
        foundTags.clear();
    }

    private void startScanning() {
        // A fresh start first settles any pending send alert, then clears the old tags and
        // refreshes the list before any new tag arrives.
        clearSendTagsAlert();
        emptyDisplayedTags();
        updateTable();
        // The config and destination are fetched again from JS at every fresh start; a null
        // destination means tags are not sent anywhere.
        appScanConfig = ElrolorRfidApp.javascript().getObjectReturned(true, ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "getScanConfiguration", true));
        destinationV8Object = ElrolorRfidApp.javascript().getObjectReturned(false, ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "getDestination", false));
        if (destinationV8Object != null)
            destination = Destination.getDestination(destinationV8Object);
        else
            destination = null;
        epcDisplay = ElrolorRfidApp.javascript().getString(appScanConfig, "epcDisplay");
        userDisplay = ElrolorRfidApp.javascript().getString(appScanConfig, "userDisplay");
        final ScanActivity activity = this;

        // Location services are started only when the scan config asks for a location to be stored
        // with tags.
        if (ElrolorRfidApp.javascript().getBoolean(appScanConfig, "location", false)) {
            // see if we need location permission (since we want it if we are going to store/send
            // the location of where we are)
            requestLocationPermission(granted -> {
                // If permission is denied, scanning does not start.
                if (granted)
                    activity.startScanningAfterLocationPermission();
            });
        } else
            startScanningAfterLocation();
    }
    private void startScanningAfterLocationPermission() {
        final ScanActivity activity = this;
        // start location services after a short delay, showing a cancellable waiting dialog meanwhile
        UgiUiUtil.showWaiting(this, getString(R.string.ScanPageGettingLocation), UgiLocation::cancelStartLocationServices);
        Util.runOnMainThreadDelayed(10, () -> {
            UgiLocation.startLocationServices(100, success -> {
                UgiUiUtil.hideWaiting();
                if (success)
                    activity.startScanningAfterLocation();
            }, UgiUiUtil::updateWaiting);
        });
    }
    private void startScanningAfterLocation() {
        if (this.destination != null) {
            // after this might show UI
            final ScanActivity activity = this;
            // The destination's pre-send step may show UI; scanning continues only when its
            // callback runs.
            this.destination.beforeSendingTags(this, () -> activity.startScanningAfterLocationAndExtraParameter());
        } else
            startScanningAfterLocationAndExtraParameter();
    }
    private void startScanningAfterLocationAndExtraParameter() {
        // The counter bump invalidates any restart scheduled by a previous start.
        startScanningId++;
        // Reading the RFID configuration also sets restartSeconds, so it must run before the
        // restart check below.
        UgiRfidConfiguration rfidConfig = getRfidConfiguration();
        Ugi.getSingleton().startInventory(this, rfidConfig);
        updateFooter();
        updateCountAndTime();
        final ScanActivity activity = this;
        updateTimerHandler = new Handler();
        // Refreshes the count and time every second and reposts itself until updateTimerHandler is
        // nulled by a stop or by inventoryDidStop.
        updateTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (updateTimerHandler != null) {
                    updateCountAndTime();
                    updateTimerHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        // Example: with restartSeconds 30 and the id at 5 after the increment, after 30 s the scan
        // is stopped as a restart, cleared and started again, but only if the id is still 5; any
        // manual stop in between bumps the id and cancels this.
        if (restartSeconds != 0) {
            int wasStartCount = startScanningId;
            Util.runOnMainThreadDelayed(restartSeconds*1000, () -> {
                if (wasStartCount == activity.startScanningId)
                    activity.stopScanning(true, false, () -> {
                        activity.emptyDisplayedTags();
                        activity.updateTable();
                        // A restart goes straight back to the inventory stage, keeping the current
                        // config, destination and location services.
                        activity.startScanningAfterLocationAndExtraParameter();
                    });
            });
        }
    }
    private void stopScanning(boolean restarting, boolean userInitiated, Runnable afterStop) {
        // Nulling the handler ends the refresh loop, and bumping the id cancels any pending
        // restart.
        updateTimerHandler = null;
        startScanningId++;
        final ScanActivity activity = this;
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(this, () -> {
            // A restart keeps location services running for the next cycle.
            if (!restarting)
                UgiLocation.stopLocationServices();
            V8Array tagsV8Array = FoundTag.getTagsV8Array(foundTags);
            // if doneUrl exists, we don't want user needing to hit Done, instead we just
            // go to the url providing the data requested
            boolean userInitiatedDone = userInitiated && (activity.doneUrl == null);
            ElrolorRfidApp.javascript().callInstanceFunction(activity.v8Object, "afterScan", true,
                    tagsV8Array, userInitiatedDone, (JavaCallback) (receiver, callParameters) -> {
                // Runs when JS invokes the callback passed to afterScan, so releasing, the done
                // URL and afterStop all wait for the JS side to finish.
                if (!restarting) {
                    activity.appScanConfig.release();
                    activity.appScanConfig = null;
                    if (activity.destinationV8Object != null) {
                        activity.destinationV8Object.release();
                        activity.destinationV8Object = null;
                    }
                    if (activity.destination != null) {
                        activity.destination.releaseJsObjects();
                        activity.destination = null;
                    }
                }
                if (activity.doneUrl != null) {
                    StringBuilder epcList = new StringBuilder();
                    for (FoundTag foundTag : activity.foundTags) {
                        if (epcList.length() > 0)
                            epcList.append(",");
                        epcList.append(ElrolorRfidUtil.bytesToDisplayString(foundTag.tag.getEpc().toBytes(), "Epc"));
                    }
                    // Replaces the literal placeholders COUNT and EPC: with two tags, every COUNT
                    // becomes 2 and every EPC becomes both EPCs in display form, joined by a
                    // comma.
                    String url = activity.doneUrl.replaceAll("COUNT", ""+activity.foundTags.size()).
                            replaceAll("EPC", epcList.toString());
                    try {
                        Uri uri = Uri.parse(url);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(myIntent);
                    } catch (Exception e) {
                        Ugi.log("doneUrl: "+activity.doneUrl, e);
                        UgiUiUtil.showOk(activity, "url error", "bad doneUrl: "+activity.doneUrl, "", null);
                    }
                    activity.doneUrl = null;

                }

                if (afterStop != null)
                    afterStop.run();
                return null;
            });
            tagsV8Array.release();
            activity.updateFooter();
        });
    }
    @Override
    public void disconnectedDialogCancelled() {
        stopScanning(false, true, null);
    }
    @Override
    public void goBackWithData(Object data) {
        // While scanning, navigation back waits until the stop has completed.
        if (Ugi.getSingleton().getActiveInventory() != null) {
            stopScanning(false, false, () -> {
                super.goBackWithData(data);
            });
        } else
            super.goBackWithData(data);
    }

    /**
     * Example: 125 s elapsed shows 02:05; minutes are not wrapped, so 3725 s shows 62:05; the time
     * stays as last shown once no inventory is active.
     */
    private void updateCountAndTime() {
        TextView tv = findViewById(R.id.scan_count_value);
        tv.setText(""+foundTags.size());
        final UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            int seconds = (int)((System.currentTimeMillis()-inventory.getStartTime().getTime())/1000);
            int minutes = seconds/60;
            seconds = seconds % 60;
            tv = findViewById(R.id.scan_time_value);
            // English locale keeps the digits ASCII whatever the device locale is.
            tv.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
        }
    }

    private UgiRfidConfiguration getRfidConfiguration() {
        final V8Object config = appScanConfig;

        UgiRfidConfiguration rfid = AppFunctions.getRfidConfiguration(config);

        // Side effect: stores the restart interval for
        // startScanningAfterLocationAndExtraParameter, defaulting to 0.
        this.restartSeconds = ElrolorRfidApp.javascript().getInt(config, "restartSeconds", 0);

        return rfid;
    }

    //region UgiInventoryDelegate
    @Override
    public void inventoryDidStop(int stopCode) {
        // Normal and disconnected stops show no error; any other stop code shows the library's
        // inventory error.
        if (stopCode != UgiInventory.STOP_CODE_DISCONNECTED && stopCode != UgiInventory.STOP_CODE_NORMAL)
            UgiUiUtil.showInventoryError(this, stopCode);
        updateTimerHandler = null;
        updateFooter();
    }
    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] perReadData) {
        // A limit of 0 means no limit; once the limit is reached, further tags are ignored without
        // being offered to JS.
        int maxTagsToFind = ElrolorRfidApp.javascript().getInt(appScanConfig, "maxTagsToFind", 0);
        if (maxTagsToFind != 0 && foundTags.size() >= maxTagsToFind)
            return;

        FoundTag foundTag = new FoundTag(tag,
                ElrolorRfidApp.javascript().getBoolean(appScanConfig, "location", false),
                epcDisplay, userDisplay);
        V8Object jsTag = foundTag.getV8Object();
        // The tag is added before tagFound runs, so sendTag or display calls that JS makes from
        // inside tagFound can match it by epcHex.
        foundTags.add(foundTag);

        // The JS tagFound result decides whether the tag is kept.
        boolean ok = ElrolorRfidApp.javascript().getBooleanReturned(true, ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "tagFound", true, jsTag));
        jsTag.release();

        if (ok) {
            updateTable();
            updateCountAndTime();
            // Example: with a limit of 5, the fifth accepted tag stops the scan; with 0 the check
            // never matches, since the list holds at least one tag here.
            if (foundTags.size() == maxTagsToFind)
                stopScanning(false, true, null);
        } else {
            // A rejected tag is removed again; the list was not refreshed for it, so it never
            // appears.
            foundTags.remove(foundTag);
        }
    }
    @Override
    public void inventoryHistoryInterval() {
        // History intervals refresh the rows so each cell's read history view is redrawn.
        updateTable();
    }
    //endregion

    private void updateTable() {
        listAdapter.notifyDataSetChanged();
        updateCountAndTime();
    }

    /**
     * Adapter over foundTags; item ids come from the EPC hash, and recycled views are reused as
     * tag cells.
     */
    private class OurListAdapter extends BaseAdapter {
        public int getCount() { return foundTags.size(); }
        public Object getItem(int position) { return position < foundTags.size() ? foundTags.get(position) : null; }
        public long getItemId(int position) { return position < foundTags.size() ? foundTags.get(position).tag.getEpc().hashCode() : 0; }
        public boolean hasStableIds() { return true; }
        public View getView(int position, View convertView, ViewGroup parent) {
            UgiTagCell cell;
            if (convertView != null) {
                cell = (UgiTagCell) convertView;
            } else {
                cell = new UgiTagCell(ScanActivity.this, null);
            }

            // Positions past the end of the list leave the cell unfilled.
            if (position < foundTags.size()) {
                FoundTag foundTag = foundTags.get(position);
                V8Object jsTag = foundTag.getV8Object();
                cell.setDisplayTag(foundTag.tag);
                // Override texts set by a destination response take precedence over the JS display
                // functions, which are called for each row as it is drawn.
                cell.setTitle(foundTag.overrideLabelText != null ?
                        foundTag.overrideLabelText :
                        ElrolorRfidApp.javascript().getStringReturned(true, ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "getDisplayTextForTag", true, jsTag)));
                cell.setDetail(foundTag.overrideDetailText != null ?
                        foundTag.overrideDetailText :
                        ElrolorRfidApp.javascript().getStringReturned(false, ElrolorRfidApp.javascript().callInstanceFunction(v8Object, "getDetailDisplayTextForTag", false, jsTag)));
                jsTag.release();
                cell.updateHistoryView();
            }
            return cell;
        }
    }

    //region Destination helpers
    private String getDefaultDisplayTextForTag(V8Object tag) {
        // Returns the EPC in the configured epcDisplay format, or null when no found tag matches.
        FoundTag matchedTag = findTagForJsTag(tag);
        return matchedTag != null ? ElrolorRfidUtil.bytesToDisplayString(matchedTag.tag.getEpc().toBytes(), this.epcDisplay) : null;
    }
    private String getDefaultDetailDisplayTextForTag(V8Object tag) {
        FoundTag matchedTag = findTagForJsTag(tag);
        // Detail precedence: user memory in the userDisplay format, then TID, then location; null
        // when none of them is present.
        if (matchedTag != null) {
            if (matchedTag.tag.getUserBytes() != null)
                return getString(R.string.ReadWritePageDomainUSER)+": "+ElrolorRfidUtil.bytesToDisplayString(matchedTag.tag.getUserBytes(), this.userDisplay);
            else if (matchedTag.tag.getTidBytes() != null)
                return getString(R.string.ReadWritePageDomainTID)+": "+ElrolorRfidUtil.bytesToDisplayString(matchedTag.tag.getTidBytes(), "Epc");
            else if (matchedTag.location != null)
                return getString(R.string.Location)+": "+UgiLocation.getLatLongString(matchedTag.location);
        }

        return null;
    }
    private void sendTag(V8Object tag) {
        // Does nothing without a destination or a matching found tag.
        if (this.destination != null) {
            FoundTag matchedTag = findTagForJsTag(tag);
            if (matchedTag != null) {
                final ScanActivity activity = this;
                this.destination.sendTag(matchedTag, (success, errorText, overrideLabelText, overrideDetailText, responseMessage, responseHtml, responseUrl) -> {
                    if (!success)
                        Ugi.log("Can't send tag: "+matchedTag.tag.getEpc().toString()+": "+responseMessage);
                    // The response fields are stored even after a failed send; handleTagTouched
                    // later uses responseMessage, responseHtml and responseUrl to decide what a
                    // tap shows.
                    matchedTag.overrideLabelText = overrideLabelText;
                    matchedTag.overrideDetailText = overrideDetailText;
                    matchedTag.responseMessage = responseMessage;
                    matchedTag.responseHtml = responseHtml;
                    matchedTag.responseUrl = responseUrl;
                    // The list is redrawn only when the response supplied something to display or
                    // act on.
                    if (overrideLabelText != null || overrideDetailText != null || responseMessage != null || responseHtml != null || responseUrl != null)
                        activity.updateTable();
                });
            }
        }
    }
    private void sendTags(V8Array tagsV8Array, boolean showPleaseWaitWhileTransferring, V8Function completion) {
        if (this.destination != null) {
            List<FoundTag> matchedTags = new ArrayList<>();
            // Each JS array element is looked up and then released right away.
            for (int i=0; i<tagsV8Array.length(); i++) {
                V8Object tag = tagsV8Array.getObject(i);
                FoundTag matchedTag = findTagForJsTag(tag);
                matchedTags.add(matchedTag);
                tag.release();
            }
            // A twin handle is passed on so the completion can be called and released after the
            // asynchronous send.
            sendTagsLow(matchedTags, showPleaseWaitWhileTransferring, completion != null ? completion.twin() : null);
        } else {
            // Without a destination, the completion is called at once and then released.
            if (completion != null) {
                ElrolorRfidApp.javascript().callFunction(completion);
                completion.release();
            }
        }
    }
    private void sendTagsLow(final List<FoundTag> foundTags, final boolean showPleaseWaitWhileTransferring, final V8Function completion) {
        // An empty list completes immediately without contacting the destination.
        if (foundTags.size() == 0) {
            if (completion != null) {
                ElrolorRfidApp.javascript().callFunction(completion);
                completion.release();
            }
        } else {
            if (showPleaseWaitWhileTransferring)
                UgiUiUtil.showWaiting(ScanActivity.this, getString(R.string.EmailWaitingSending));
            final ScanActivity activity = this;
            this.destination.sendTags(foundTags, (success, messageText, responseHtml, responseUrl, queueMethod, queueMethodData, queuedItem) -> {
                if (showPleaseWaitWhileTransferring)
                    UgiUiUtil.hideWaiting();

                // The completion is parked here rather than called directly, so it runs once: when
                // the alert is dismissed, right away when no alert is shown, or from
                // clearSendTagsAlert.
                sendTagsAlertCompletion = () -> {
                    if (completion != null) {
                        ElrolorRfidApp.javascript().callFunction(completion);
                        completion.release();
                    }
                };

                // Results are shown only when the waiting UI was requested and there is a message,
                // page or URL to show; otherwise the send finishes silently.
                boolean showResult = showPleaseWaitWhileTransferring && (messageText != null || responseHtml != null || responseUrl != null);

                if (showResult) {
                    if (success) {
                        if (messageText != null)
                            sendTagsAlert = UgiUiUtil.showOk(ScanActivity.this, getString(R.string.ReadWritePageAlertBodySuccessful), messageText, "", () -> {
                                sendTagsAlert = null;
                                callSendTagsAlertCompletion();
                            });
                        else
                            showUrlOrHtmlPage(responseUrl, responseHtml, () -> {
                                callSendTagsAlertCompletion();
                            });
                    } else {
                        // Retry resends with the waiting UI and the same completion, Send Later is
                        // offered only when the destination provided a queued item, and the
                        // empty-titled third button just completes.
                        sendTagsAlert = UgiUiUtil.showOkNeutralCancel(ScanActivity.this, getString(R.string.ErrorSendingTags), messageText,
                                getString(R.string.Retry), queuedItem != null ? getString(R.string.SendLater) : null, "",
                                () -> {
                                    sendTagsAlert = null;
                                    sendTagsLow(foundTags, true, completion);
                                },
                                () -> {
                                    sendTagsAlert = null;
                                    ElrolorRfidApp.ugiQueuedActions().queueAction(queueMethod, queueMethodData, queuedItem);
                                    updateUI();
                                    callSendTagsAlertCompletion();
                                },
                                () -> {
                                    sendTagsAlert = null;
                                    callSendTagsAlertCompletion();
                                });
                    }
                } else {
                    // A silent failure is queued automatically when it can be queued, and the
                    // title is updated to show the queued count.
                    if (!success && queuedItem != null) {
                        // error sending, but can be queued
                        ElrolorRfidApp.ugiQueuedActions().queueAction(queueMethod, queueMethodData, queuedItem);
                        updateUI();
                    }
                    callSendTagsAlertCompletion();
                }

            });
        }
    }
    /**
     * Hides any open send-result alert and runs its pending completion, so JS is not left waiting
     * when the alert disappears without a button press.
     */
    private void clearSendTagsAlert() {
        if (sendTagsAlert != null) {
            UgiUiUtil.hideUI(sendTagsAlert);
            sendTagsAlert = null;
        }
        callSendTagsAlertCompletion();
    }
    /**
     * The completion is cleared after running, so repeated calls run it at most once.
     */
    private void callSendTagsAlertCompletion() {
        if (sendTagsAlertCompletion != null) {
            sendTagsAlertCompletion.run();
            sendTagsAlertCompletion = null;
        }
    }
    private FoundTag findTagForJsTag(V8Object jsTag) {
        // match the JS tag to a FoundTag by epcHex rather than by object identity
        String epcHex = jsTag.getString("epcHex");
        // Linear scan that returns the first tag with a matching epcHex; when none matches, the
        // failure is logged and null is returned.
        for (FoundTag curTag : this.foundTags) {
            if (epcHex.equals(curTag.jsonTag.get("epcHex")))
                return curTag;
        }
        Ugi.log("################################ findTagForJsTag: failed: "+epcHex);
        return null;
    }
    //endregion
}
