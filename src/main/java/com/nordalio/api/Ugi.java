package com.nordalio.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The SDK singleton: the reader connection, the running inventory, barcode scans, the reader's
 * password, region and firmware, and the app's current activity. Create it once with
 * createSingleton (in Application.onCreate) and then call openConnection. Everything runs on the
 * UI thread, and every callback and listener is called on the UI thread.
 *
 * The reader is reached through ReaderDevice, whose state lives in a file: the system property
 * "ugi.reader.file", or reader.json in the app's files folder.
 */
public class Ugi {

	// Connection states given to ConnectionStateListeners
	public enum ConnectionStates {
		NOT_CONNECTED,
		CONNECTED
	}

	public interface ConnectionStateListener {
		void connectionStateChanged(ConnectionStates connectionState);
	}

	public interface PD67TriggerButtonChangedListener {
		void triggerButtonChanged(boolean pressed);
	}

	// barcode is null when the scan ended without one (cancelled, timed out or disconnected)
	public interface BarcodeResultCompletion {
		void exec(byte[] barcode);
	}

	public enum GrokkerPasswordReturnValues {
		SUCCESS,
		WRONG_PASSWORD,
		NOT_CONNECTED,
		AUTHENTICATION_REQUIRED,	// the reader has a password this connection has not given
		ERROR
	}

	public interface GrokkerPasswordCompletion {
		void exec(GrokkerPasswordReturnValues result);
	}

	public interface ResetGrokkerCompletion {
		void exec(boolean success);
	}

	// regionNames is null on failure; returnCode is the HTTP code (401 = wrong password)
	public interface GetRegionNamesCompletion {
		void exec(String[] regionNames, String firmwareVersion, int returnCode);
	}

	public interface SetRegionCompletion {
		void exec(boolean success);
	}

	// updates is null on failure
	public interface LoadUpdatesCompletion {
		void exec(List<UgiFirmwareUpdateInfo> updates);
	}

	public interface LoadUpdateCompletion {
		void exec(boolean success);
	}

	public interface FirmwareUpdateDelegate {
		// Progress of the update; return true to cancel it
		boolean firmwareUpdateProgress(int bytesTransferred, int totalBytes, boolean cancelled);
		// The update finished; statusCode is 0 unless the reader reported an error
		void firmwareUpdateCompleted(FirmwareUpdateReturnValues returnValue, int statusCode);
	}

	public enum FirmwareUpdateReturnValues {
		SUCCESS,
		CANCELLED,
		NOT_CONNECTED,
		NO_UPDATE_LOADED,
		INCOMPATIBLE_FIRMWARE,
		DISCONNECTED,
		ERROR
	}

	// Compatibility of firmware files with the connected reader
	public enum CompatibilityValues {
		COMPATIBLE,
		INCOMPATIBLE,	// for another reader model (or no reader connected)
		INVALID;		// not a firmware file
		// The codes Jni.FirmwareCheckCompatibility returns, as constants
		static final CompatibilityValues[] TABLE = values();
	}

	// Logging categories for setLoggingStatus
	private static final int LOG_CONNECTION = 0x0002;
	private static final int LOG_INVENTORY = 0x1000;

	private static final String LOG_TAG = "Ugi";
	private static final int POLL_MS = 500;
	private static final int BARCODE_READ_MS = 300;
	private static final int BARCODE_TIMEOUT_MS = 5000;
	private static final int FIRMWARE_STEP_MS = 50;
	private static final int FIRMWARE_STEPS = 10;

	private static Ugi singleton;

	// Minimum firmware version, from the server (see getRegionNames), or null
	String requiredFirmwareVersion;

	private final Context context;
	private final Application application;
	private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ReaderDevice device;
	private int loggingStatus;

	private Activity currentActivity;
	private final List<Runnable> currentActivityChangedListeners = new ArrayList<Runnable>();
	private final List<Runnable> firstActivityWaiters = new ArrayList<Runnable>();
	private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();
	private final List<PD67TriggerButtonChangedListener> triggerListeners = new ArrayList<PD67TriggerButtonChangedListener>();

	private boolean connectionOpen;
	private boolean connected;
	private ReaderDevice.ReaderState reader;		// last state seen; kept when disconnected
	private boolean authenticated;					// this connection gave the reader's password
	private boolean enforceRegionSetting = true;
	private UgiInventory activeInventory;
	private BarcodeResultCompletion barcodeCompletion;
	private Runnable barcodeRunnable;
	private int barcodeCount;
	private String loadedUhfFirmware;
	private String loadedHfFirmware;

	private final Runnable pollRunnable = new Runnable() {
		@Override public void run() {
			poll();
			handler.postDelayed(this, POLL_MS);
		}
	};

	private Ugi(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		String path = System.getProperty("ugi.reader.file");
		device = new ReaderDevice(path != null ? new File(path) : new File(context.getFilesDir(), "reader.json"));
		application = (context instanceof Application) ? (Application)context : null;
		lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityResumed(Activity activity) { setCurrentActivity(activity); }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity activity) {
				if (activity == currentActivity)
					setCurrentActivity(null);
			}
		};
		if (application != null)
			application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	//
	// Singleton and logging
	//

	// Creates the singleton (a fresh one each call). Must run on the UI thread.
	public static void createSingleton(Context ctx) {
		Util.init();
		if (singleton != null)
			singleton.shutdown();
		singleton = new Ugi(ctx);
	}

	public static Ugi getSingleton() { return singleton; }

	public static void log(String msg) {
		Log.i(LOG_TAG, msg);
	}

	public static void log(String msg, Throwable t) {
		Log.w(LOG_TAG, msg, t);
	}

	// Bitmask of the SDK's own log categories (0x0002 connection, 0x1000 inventory)
	public void setLoggingStatus(int loggingStatus) { this.loggingStatus = loggingStatus; }

	private void log(int category, String msg) {
		if ((loggingStatus & category) != 0)
			log(msg);
	}

	// The old singleton stops polling and tracking
	private void shutdown() {
		handler.removeCallbacksAndMessages(null);
		if (activeInventory != null)
			activeInventory.pauseInventory();
		if (application != null)
			application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	// A beep of durationMs (a few ms make a click) at volume 0..1
	void beep(double volume, int durationMs) {
		if (volume <= 0)
			return;
		try {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, (int)(volume * ToneGenerator.MAX_VOLUME));
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
			handler.postDelayed(new Runnable() {
				@Override public void run() { tone.release(); }
			}, durationMs + 50);
		} catch (RuntimeException e) {
			log("No sound", e);
		}
	}

	//
	// Connection
	//

	// Starts watching for the reader; it is connected while its file exists
	public void openConnection() {
		if (connectionOpen)
			return;
		connectionOpen = true;
		poll();
		handler.postDelayed(pollRunnable, POLL_MS);
	}

	public boolean isConnected() { return connected; }

	public boolean getHasHfReader() { return connected && reader.hf; }

	public boolean getHasBarcodeReader() { return connected && reader.barcode; }

	// Serial number of the reader (the last one connected), 0 if none
	public int getReaderSerialNumber() { return reader != null ? reader.serialNumber : 0; }

	// True when the reader is the PD67 handheld (the last one connected)
	public static boolean isPD67() {
		return singleton != null && singleton.reader != null && "PD67".equals(singleton.reader.model);
	}

	// Model of the connected reader, or null
	String getReaderModel() { return connected ? reader.model : null; }

	public ConnectionStateListener addConnectionStateListener(ConnectionStateListener listener) {
		connectionStateListeners.add(listener);
		return listener;
	}

	public void removeConnectionStateListener(ConnectionStateListener listener) {
		connectionStateListeners.remove(listener);
	}

	private void poll() {
		ReaderDevice.ReaderState now = device.reader();
		if (now == null && device.getFile().isFile())
			return; // present but unreadable (being written): try again next time
		if (connected && now != null && now.serialNumber != reader.serialNumber)
			setConnected(null); // another reader was plugged in
		if (connected != (now != null))
			setConnected(now);
		else if (now != null) {
			boolean triggerChanged = now.trigger != reader.trigger;
			reader = now;
			if (triggerChanged) {
				for (PD67TriggerButtonChangedListener l : new ArrayList<PD67TriggerButtonChangedListener>(triggerListeners))
					if (triggerListeners.contains(l))
						l.triggerButtonChanged(now.trigger);
			}
		}
	}

	// Re-reads the reader state after a change
	private void refreshReader() {
		ReaderDevice.ReaderState now = device.reader();
		if (now != null)
			reader = now;
	}

	private void setConnected(ReaderDevice.ReaderState now) {
		connected = (now != null);
		log(LOG_CONNECTION, connected ? "Reader connected: " + now.serialNumber : "Reader disconnected");
		if (connected) {
			reader = now;
			authenticated = false;
		} else {
			if (activeInventory != null)
				activeInventory.interrupt();
			if (barcodeCompletion != null)
				endBarcodeScan(null);
		}
		ConnectionStates state = connected ? ConnectionStates.CONNECTED : ConnectionStates.NOT_CONNECTED;
		for (ConnectionStateListener l : new ArrayList<ConnectionStateListener>(connectionStateListeners))
			if (connectionStateListeners.contains(l))
				l.connectionStateChanged(state);
		if (currentActivity instanceof UgiUiActivity)
			((UgiUiActivity)currentActivity).connectionStateChanged();
		if (connected) {
			if (activeInventory != null)
				activeInventory.reconnected();
			if (getUserMustSetRegion(false)) {
				waitForFirstActivity(new Runnable() {
					@Override public void run() { UgiUiUtil.invokeSetRegion(false); }
				});
			}
		}
	}

	//
	// Current activity
	//

	// The resumed activity (or the last one resumed, until it is destroyed), or null
	public Activity getCurrentActivity() { return currentActivity; }

	// Runs r now if there is a current activity, otherwise as soon as there is one
	public void waitForFirstActivity(Runnable r) {
		if (currentActivity != null)
			r.run();
		else
			firstActivityWaiters.add(r);
	}

	// r runs whenever the current activity changes; it may remove itself while it runs
	public Runnable addOnCurrentActivityChangedListener(Runnable r) {
		currentActivityChangedListeners.add(r);
		return r;
	}

	public void removeOnCurrentActivityChangedListener(Runnable r) {
		currentActivityChangedListeners.remove(r);
	}

	private void setCurrentActivity(Activity activity) {
		if (activity == currentActivity)
			return;
		currentActivity = activity;
		if (activity != null && !firstActivityWaiters.isEmpty()) {
			List<Runnable> waiters = new ArrayList<Runnable>(firstActivityWaiters);
			firstActivityWaiters.clear();
			for (Runnable r : waiters)
				r.run();
		}
		for (Runnable r : new ArrayList<Runnable>(currentActivityChangedListeners))
			if (currentActivityChangedListeners.contains(r))
				r.run();
	}

	//
	// PD67 trigger button
	//

	// l(true) when the trigger is pressed, l(false) when released
	public PD67TriggerButtonChangedListener addOnPD67TriggerButtonChangedListener(PD67TriggerButtonChangedListener l) {
		triggerListeners.add(l);
		return l;
	}

	public void removeOnPD67TriggerButtonChangedListener(PD67TriggerButtonChangedListener l) {
		triggerListeners.remove(l);
	}

	//
	// Inventory
	//

	// Starts an inventory of all tags (stopping one already running)
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration) {
		return startInventory(delegate, configuration, (List<UgiEpc>)null);
	}

	// Starts an inventory looking only for this EPC (null = all tags)
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, UgiEpc epcToFind) {
		return startInventory(delegate, configuration, (epcToFind != null) ? Collections.singletonList(epcToFind) : null);
	}

	// Starts an inventory looking only for these EPCs (null = all tags)
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToFind) {
		if (activeInventory != null)
			activeInventory.stopInventory();
		log(LOG_INVENTORY, "Start inventory: " + configuration.inventoryType);
		activeInventory = new UgiInventory(this, device, delegate, configuration,
				(epcsToFind != null) ? new ArrayList<UgiEpc>(epcsToFind) : null);
		UgiInventory inventory = activeInventory;
		inventory.start();
		return inventory;
	}

	// The running inventory, or null
	public UgiInventory getActiveInventory() { return activeInventory; }

	void inventoryEnded(UgiInventory inventory) {
		log(LOG_INVENTORY, "Inventory stopped");
		if (activeInventory == inventory)
			activeInventory = null;
	}

	//
	// Barcode
	//

	// Starts a barcode scan; false (and no callback) when there is no reader with a barcode scanner
	public boolean barcodeScan(final UgiBarcodeConfiguration configuration, BarcodeResultCompletion completion) {
		if (!getHasBarcodeReader() || barcodeCompletion != null)
			return false;
		barcodeCompletion = completion;
		final String barcode = device.barcode(barcodeCount);
		if (barcode != null)
			barcodeCount++;
		barcodeRunnable = new Runnable() {
			@Override public void run() {
				if (barcode != null)
					beep(configuration.volume, 100);
				endBarcodeScan(barcode != null ? barcode.getBytes(StandardCharsets.UTF_8) : null);
			}
		};
		// nothing in front of the scanner: it times out
		handler.postDelayed(barcodeRunnable, barcode != null ? BARCODE_READ_MS : BARCODE_TIMEOUT_MS);
		return true;
	}

	// Ends a running scan; its completion gets null
	public void cancelBarcodeScan() {
		if (barcodeCompletion != null)
			endBarcodeScan(null);
	}

	private void endBarcodeScan(byte[] barcode) {
		handler.removeCallbacks(barcodeRunnable);
		BarcodeResultCompletion completion = barcodeCompletion;
		barcodeCompletion = null;
		barcodeRunnable = null;
		if (completion != null)
			completion.exec(barcode);
	}

	//
	// Reader password
	//

	public boolean grokkerPasswordExists() {
		return connected && reader.password != null && reader.password.length() > 0;
	}

	// True while the reader has a password that this connection has not given
	public boolean isGrokkerAuthenticationRequired() {
		return grokkerPasswordExists() && !authenticated;
	}

	public void authenticateGrokker(String password, GrokkerPasswordCompletion completion) {
		refreshReader();
		GrokkerPasswordReturnValues result = !connected ? GrokkerPasswordReturnValues.NOT_CONNECTED :
				!grokkerPasswordExists() || reader.password.equals(password) ? GrokkerPasswordReturnValues.SUCCESS :
				GrokkerPasswordReturnValues.WRONG_PASSWORD;
		if (result == GrokkerPasswordReturnValues.SUCCESS)
			authenticated = true;
		postGrokkerResult(completion, result);
	}

	// Sets the reader's password ("" = none); needs authentication if it has one
	public void setGrokkerPassword(String password, GrokkerPasswordCompletion completion) {
		GrokkerPasswordReturnValues result = !connected ? GrokkerPasswordReturnValues.NOT_CONNECTED :
				isGrokkerAuthenticationRequired() ? GrokkerPasswordReturnValues.AUTHENTICATION_REQUIRED :
				device.setPassword(password != null ? password : "") ? GrokkerPasswordReturnValues.SUCCESS :
				GrokkerPasswordReturnValues.ERROR;
		if (result == GrokkerPasswordReturnValues.SUCCESS) {
			authenticated = true;
			refreshReader();
		}
		postGrokkerResult(completion, result);
	}

	private void postGrokkerResult(final GrokkerPasswordCompletion completion, final GrokkerPasswordReturnValues result) {
		Util.runOnMainThread(new Runnable() {
			@Override public void run() { completion.exec(result); }
		});
	}

	// Resets the reader: no password and no region
	public void resetGrokker(final ResetGrokkerCompletion completion) {
		final boolean ok = connected && device.reset();
		if (ok) {
			authenticated = false;
			refreshReader();
		}
		Util.runOnMainThread(new Runnable() {
			@Override public void run() { completion.exec(ok); }
		});
	}

	//
	// Regions
	//

	// Server reply to /firmware/regions
	private static class RegionList {
		String firmwareVersion;
		String[] regions;
	}

	// Loads the region names from the server, which checks the password (401 when wrong). The
	// other arguments are passed on to the server.
	public void getRegionNames(boolean includeTestingRegions, boolean includeHiddenRegions, int protocol, String password, final GetRegionNamesCompletion completion) {
		String path = "/firmware/regions?password=" + UgiServer.urlEncode(password) +
				"&includeTestingRegions=" + includeTestingRegions + "&includeHiddenRegions=" + includeHiddenRegions + "&protocol=" + protocol;
		UgiServer.getSingleton().apiGet(path, RegionList.class, new UgiServer.ApiJsonCompletion<RegionList>() {
			@Override public void exec(RegionList result, int responseCode) {
				if (result == null || result.regions == null)
					completion.exec(null, null, responseCode);
				else {
					requiredFirmwareVersion = result.firmwareVersion;
					completion.exec(result.regions, result.firmwareVersion, responseCode);
				}
			}
		});
	}

	// Writes the region (an unlocalized name, e.g. "FCC_IC") to the reader
	public void setRegion(String regionName, final SetRegionCompletion completion) {
		final boolean ok = connected && regionName != null && device.setRegion(regionName);
		if (ok)
			refreshReader();
		Util.runOnMainThread(new Runnable() {
			@Override public void run() { completion.exec(ok); }
		});
	}

	// The connected reader's region, or null (none set, or not connected)
	public String getUnlocalizedRegionName() { return connected ? reader.region : null; }

	// True when the connected reader has no region and one must be chosen: always with
	// ignoreEnforcement, otherwise only while the region setting is enforced
	public boolean getUserMustSetRegion(boolean ignoreEnforcement) {
		return connected && reader.region == null && (ignoreEnforcement || enforceRegionSetting);
	}

	// While true (the default), connecting a reader without a region opens the set-region UI
	public void setEnforceRegionSetting(boolean enforceRegionSetting) {
		this.enforceRegionSetting = enforceRegionSetting;
	}

	public void invokeSetRegion(boolean cancelable) {
		UgiUiUtil.invokeSetRegion(cancelable);
	}

	// The connected reader's audio settings, as indexes into the audio dialogs' choices (0, the
	// first, is automatic; also when no reader is connected)
	int getAudioConfigurationSource() { return connected ? reader.audioConfigurationSource : 0; }
	int getAudioJackLocation() { return connected ? reader.audioJackLocation : 0; }

	// Write an audio setting to the connected reader; nothing is written without one
	void setAudioConfigurationSource(int source) {
		if (connected && device.setAudioConfigurationSource(source))
			refreshReader();
	}

	void setAudioJackLocation(int location) {
		if (connected && device.setAudioJackLocation(location))
			refreshReader();
	}

	public void invokeAudioReconfiguration() {
		UgiUiUtil.invokeAudioReconfiguration();
	}

	public void invokeAudioJackLocation() {
		UgiUiUtil.invokeAudioJackLocation();
	}

	//
	// Firmware
	//

	// One entry of /firmware/updates/<channel>.json
	private static class FirmwareListEntry {
		String uhfFilename;
		String hfFilename;
		int protocol;
		String notes;
		List<Integer> readerSerialNumbers;
	}

	// Where downloaded firmware files are kept; a name that is an absolute path is used as it is
	File firmwareFile(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(new File(context.getFilesDir(), "ugi_firmware"), name);
	}

	// Loads the list of updates of a channel ("release", "development") and their files, which
	// describe themselves. With compatibleOnly, updates for other readers are left out.
	public void loadUpdatesFromChannel(String channel, final boolean compatibleOnly, final LoadUpdatesCompletion completion) {
		UgiServer.getSingleton().apiGet("/firmware/updates/" + channel + ".json", FirmwareListEntry[].class, new UgiServer.ApiJsonCompletion<FirmwareListEntry[]>() {
			@Override public void exec(final FirmwareListEntry[] entries, int responseCode) {
				if (entries == null) {
					completion.exec(null);
					return;
				}
				List<String> names = new ArrayList<String>();
				for (FirmwareListEntry e : entries) {
					names.add(e.uhfFilename);
					if (e.hfFilename != null)
						names.add(e.hfFilename);
				}
				downloadFirmwareFiles(names, new LoadUpdateCompletion() {
					@Override public void exec(boolean success) {
						if (!success) {
							completion.exec(null);
							return;
						}
						List<UgiFirmwareUpdateInfo> updates = new ArrayList<UgiFirmwareUpdateInfo>();
						for (FirmwareListEntry e : entries) {
							UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(Ugi.this, e.uhfFilename, e.hfFilename, e.protocol, e.notes, e.readerSerialNumbers);
							if (!compatibleOnly || info.getCompatibilityValue() == CompatibilityValues.COMPATIBLE)
								updates.add(info);
						}
						completion.exec(updates);
					}
				});
			}
		});
	}

	// Downloads the firmware file(s) for firmwareUpdate
	public void loadUpdate(final String uhfName, final String hfName, final LoadUpdateCompletion completion) {
		List<String> names = new ArrayList<String>();
		names.add(uhfName);
		if (hfName != null)
			names.add(hfName);
		downloadFirmwareFiles(names, new LoadUpdateCompletion() {
			@Override public void exec(boolean success) {
				if (success) {
					loadedUhfFirmware = uhfName;
					loadedHfFirmware = hfName;
				}
				completion.exec(success);
			}
		});
	}

	// Downloads the named files from /firmware/files/ one after the other
	private void downloadFirmwareFiles(final List<String> names, final LoadUpdateCompletion completion) {
		if (names.isEmpty()) {
			completion.exec(true);
			return;
		}
		final String name = names.remove(0);
		final File file = firmwareFile(name);
		file.getParentFile().mkdirs();
		UgiServer.getSingleton().loadFile(UgiServer.getSingleton().getServerUrlBase() + "/firmware/files/" + UgiServer.urlEncode(name), file,
				new UgiServer.LoadFileCompletion() {
			@Override public void exec(int responseCode, String responseMessage, Map<String, List<String>> headers) {
				if (responseCode == HttpURLConnection.HTTP_OK && file.isFile())
					downloadFirmwareFiles(names, completion);
				else {
					file.delete();
					completion.exec(false);
				}
			}
		});
	}

	// Flashes the firmware loaded with loadUpdate into the reader. Without force, a reader that
	// already runs that version is left as it is.
	public void firmwareUpdate(final boolean force, final FirmwareUpdateDelegate delegate) {
		FirmwareUpdateReturnValues error = null;
		Object[] info = null;
		if (!connected)
			error = FirmwareUpdateReturnValues.NOT_CONNECTED;
		else if (loadedUhfFirmware == null)
			error = FirmwareUpdateReturnValues.NO_UPDATE_LOADED;
		else {
			info = Jni.FirmwareCheckCompatibility(loadedUhfFirmware, loadedHfFirmware);
			if (CompatibilityValues.TABLE[(int)info[0]] != CompatibilityValues.COMPATIBLE)
				error = FirmwareUpdateReturnValues.INCOMPATIBLE_FIRMWARE;
		}
		final String version = (info != null) ? info[2] + "." + info[3] + "." + info[4] : null;
		if (error == null && !force && version.equals(reader.firmwareVersion))
			error = FirmwareUpdateReturnValues.SUCCESS;
		if (error != null) {
			final FirmwareUpdateReturnValues result = error;
			Util.runOnMainThread(new Runnable() {
				@Override public void run() { delegate.firmwareUpdateCompleted(result, 0); }
			});
			return;
		}
		final int totalBytes = (int)(firmwareFile(loadedUhfFirmware).length() + ((loadedHfFirmware != null) ? firmwareFile(loadedHfFirmware).length() : 0));
		final int step = Math.max(1, totalBytes / FIRMWARE_STEPS);
		final int serialNumber = reader.serialNumber;
		handler.post(new Runnable() {
			private int transferred = 0;
			@Override public void run() {
				if (!connected || reader.serialNumber != serialNumber) {
					delegate.firmwareUpdateCompleted(FirmwareUpdateReturnValues.DISCONNECTED, 0);
					return;
				}
				if (delegate.firmwareUpdateProgress(transferred, totalBytes, false)) {
					delegate.firmwareUpdateCompleted(FirmwareUpdateReturnValues.CANCELLED, 0);
					return;
				}
				if (transferred < totalBytes) {
					transferred = Math.min(totalBytes, transferred + step);
					handler.postDelayed(this, FIRMWARE_STEP_MS);
				} else {
					boolean ok = device.setFirmwareVersion(version);
					refreshReader();
					delegate.firmwareUpdateCompleted(ok ? FirmwareUpdateReturnValues.SUCCESS : FirmwareUpdateReturnValues.ERROR, 0);
				}
			}
		});
	}
}
