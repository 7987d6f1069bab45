package com.nordalio.api;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A running inventory, started with Ugi.startInventory and reached through
 * Ugi.getActiveInventory(). Rounds run on the UI thread; every round reports the tags in the
 * reader's field to the delegate. Tag access (read, write, lock, kill, ...) goes through the
 * active inventory. All callbacks are made on the UI thread.
 *
 * Stop codes given to InventoryDidStopListener.inventoryDidStop:
 *   0  STOP_CODE_NORMAL               stopped by stopInventory, or a single find found its tag
 *   1  STOP_CODE_REGION_NOT_SET       the reader has no region (UgiInventoryErrorRegionNotSet)
 *   2  STOP_CODE_HF_NOT_SUPPORTED     an HF inventory on a reader without HF (UgiInventoryErrorHfNotSupported)
 *   3  STOP_CODE_BATTERY_LOW          reader battery below 5% (UgiInventoryErrorBatteryLow)
 *   4  STOP_CODE_ERROR_COMMUNICATING  the reader's state could not be read (UgiInventoryErrorErrorCommunicating)
 *   5  STOP_CODE_TOO_HOT              reader at 60 C or more (UgiInventoryErrorTooHot)
 *   99 STOP_CODE_DISCONNECTED         the reader disconnected; the inventory stays active (still
 *                                     returned by getActiveInventory) and resumes when it reconnects
 */
public class UgiInventory {

	public static final int STOP_CODE_NORMAL = 0;
	static final int STOP_CODE_REGION_NOT_SET = 1;
	static final int STOP_CODE_HF_NOT_SUPPORTED = 2;
	static final int STOP_CODE_BATTERY_LOW = 3;
	static final int STOP_CODE_ERROR_COMMUNICATING = 4;
	static final int STOP_CODE_TOO_HOT = 5;
	public static final int STOP_CODE_DISCONNECTED = 99;

	// Results of tag access
	public enum TagAccessReturnValues {
		OK,
		TAG_NOT_FOUND,				// the tag is not in the field (or the reader is not connected)
		GENERAL_ERROR,				// e.g. the memory is permanently locked
		WRONG_PASSWORD,				// the access (or kill) password is not the tag's
		PASSWORD_REQUIRED,			// the memory is locked and no access password was given
		INVENTORY_STOPPED,			// the inventory was stopped
		MEMORY_OVERRUN,				// the bank has fewer bytes than asked for
		REQUIRES_AUTHENTICATION		// the reader has a password that this connection has not given
	}

	// One read of a tag
	public static class DetailedPerReadData {
		private final Date timestamp;
		private final int frequency;
		private final double rssiI;
		private final double rssiQ;

		DetailedPerReadData(Date timestamp, int frequency, double rssiI, double rssiQ) {
			this.timestamp = timestamp;
			this.frequency = frequency;
			this.rssiI = rssiI;
			this.rssiQ = rssiQ;
		}

		public Date getTimestamp() { return timestamp; }
		// Frequency of the read in kHz
		public int getFrequency() { return frequency; }
		// RSSI (dBm), only with reportRssi
		public double getRssiI() { return rssiI; }
		public double getRssiQ() { return rssiQ; }
	}

	public interface TagAccessCompletion {
		void exec(UgiTag tag, TagAccessReturnValues result);
	}

	public interface TagReadCompletion {
		void exec(UgiTag tag, byte[] data, TagAccessReturnValues result);
	}

	private static final int ROUND_MS = 100;
	private static final int HISTORY_INTERVAL_MS = 1000;
	private static final int MIN_BATTERY = 5;
	private static final int MAX_TEMPERATURE = 60;

	private final Ugi ugi;
	private final ReaderDevice device;
	private UgiInventoryDelegate delegate;
	private final UgiRfidConfiguration configuration;
	private final List<UgiEpc> epcsToFind;		// null = all tags
	private final Date startTime = new Date();
	private final Map<UgiEpc, UgiTag> tags = new LinkedHashMap<UgiEpc, UgiTag>();
	private final Set<UgiEpc> filteredOut = new HashSet<UgiEpc>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable roundRunnable = new Runnable() {
		@Override public void run() { round(); }
	};
	private boolean stopped;
	private boolean paused;
	private boolean interrupted;		// by a disconnect
	private boolean singleFindDone;		// found its tag, kept active for tag access
	private long lastHistoryInterval;
	private int roundNumber;

	UgiInventory(Ugi ugi, ReaderDevice device, UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToFind) {
		this.ugi = ugi;
		this.device = device;
		this.delegate = delegate;
		this.configuration = configuration;
		this.epcsToFind = epcsToFind;
		lastHistoryInterval = startTime.getTime();
	}

	//
	// State
	//

	public UgiRfidConfiguration getRfidConfiguration() { return configuration; }
	public Date getStartTime() { return startTime; }
	public boolean isPaused() { return paused; }

	// The tag this inventory found with this EPC, or null
	public UgiTag getTagByEpc(UgiEpc epc) { return tags.get(epc); }

	// Further callbacks go to this delegate
	public void setDelegate(UgiInventoryDelegate delegate) { this.delegate = delegate; }

	// Pauses rounds; the inventory stays active
	public void pauseInventory() {
		paused = true;
		handler.removeCallbacks(roundRunnable);
	}

	public void resumeInventory() {
		paused = false;
		scheduleRound(0);
	}

	public void stopInventory() {
		stopInventory(null);
	}

	// Stops the inventory; the delegate gets inventoryDidStop(0), then completion runs
	public void stopInventory(final Runnable completion) {
		if (!stopped)
			end(STOP_CODE_NORMAL);
		if (completion != null)
			Util.runOnMainThread(completion);
	}

	//
	// Life cycle (called by Ugi)
	//

	void start() {
		if (!ugi.isConnected())
			interrupt();
		else if (!checkReader())
			scheduleRound(0);
	}

	// The reader disconnected: stop rounds, tell the delegate (99), stay active
	void interrupt() {
		if (stopped || interrupted)
			return;
		interrupted = true;
		handler.removeCallbacks(roundRunnable);
		reportStop(STOP_CODE_DISCONNECTED);
	}

	// The reader is back
	void reconnected() {
		if (stopped || !interrupted)
			return;
		interrupted = false;
		if (!checkReader())
			scheduleRound(0);
	}

	// Ends the inventory with an error code if the reader can't run it, returns whether it did
	private boolean checkReader() {
		ReaderDevice.ReaderState reader = device.reader();
		int code = (reader == null) ? STOP_CODE_ERROR_COMMUNICATING :
				(reader.region == null) ? STOP_CODE_REGION_NOT_SET :
				(configuration.isHf() && !reader.hf) ? STOP_CODE_HF_NOT_SUPPORTED :
				(reader.battery < MIN_BATTERY) ? STOP_CODE_BATTERY_LOW :
				(reader.temperature >= MAX_TEMPERATURE) ? STOP_CODE_TOO_HOT : STOP_CODE_NORMAL;
		if (code != STOP_CODE_NORMAL)
			end(code);
		return code != STOP_CODE_NORMAL;
	}

	private void end(int stopCode) {
		stopped = true;
		handler.removeCallbacks(roundRunnable);
		ugi.inventoryEnded(this);
		reportStop(stopCode);
	}

	private void reportStop(final int stopCode) {
		Util.runOnMainThread(new Runnable() {
			@Override public void run() {
				if (delegate instanceof UgiInventoryDelegate.InventoryDidStopListener)
					((UgiInventoryDelegate.InventoryDidStopListener)delegate).inventoryDidStop(stopCode);
			}
		});
	}

	private void scheduleRound(int delayMs) {
		handler.removeCallbacks(roundRunnable);
		if (!stopped && !paused && !interrupted && !singleFindDone)
			handler.postDelayed(roundRunnable, delayMs);
	}

	//
	// Rounds
	//

	private void round() {
		if (stopped || paused || interrupted || singleFindDone)
			return;
		final int periodMs = (configuration.maxRoundsPerSecond > 0) ? Math.max(ROUND_MS, 1000 / configuration.maxRoundsPerSecond) : ROUND_MS;
		final List<ReaderDevice.Tag> inField = device.tagsInField(configuration.isHf());
		// null: the reader is gone, which the connection poll reports
		if (inField != null) {
			roundNumber++;
			final Date now = new Date();
			for (ReaderDevice.Tag t : inField) {
				final UgiEpc epc = new UgiEpc(t.epc);
				if ((epcsToFind != null && !epcsToFind.contains(epc)) || filteredOut.contains(epc))
					continue;
				final double rssi = configuration.reportRssi ? t.rssi : 0;
				final DetailedPerReadData[] perRead = configuration.detailedPerReadData ?
						new DetailedPerReadData[] { new DetailedPerReadData(now, frequency(), rssi, rssi) } : null;
				UgiTag tag = tags.get(epc);
				if (tag == null) {
					if (delegate instanceof UgiInventoryDelegate.InventoryFilterListener &&
							((UgiInventoryDelegate.InventoryFilterListener)delegate).inventoryFilter(epc)) {
						filteredOut.add(epc);
						continue;
					}
					if (stopped)
						return;
					// User and TID memory are read with the EPC; a tag that can't give the minimum
					// is not found (with a minimum of 0 it is found without them)
					byte[] user = null;
					byte[] tid = null;
					if (configuration.maxUserBytes > 0) {
						ReaderDevice.Result r = device.read(t.epc, t.hf, UgiRfidConfiguration.MemoryBank.User, 0, configuration.minUserBytes, configuration.maxUserBytes, 0);
						if (r.code != ReaderDevice.OK && configuration.minUserBytes > 0)
							continue;
						user = r.data;
					}
					if (configuration.maxTidBytes > 0) {
						ReaderDevice.Result r = device.read(t.epc, t.hf, UgiRfidConfiguration.MemoryBank.Tid, 0, configuration.minTidBytes, configuration.maxTidBytes, 0);
						if (r.code != ReaderDevice.OK && configuration.minTidBytes > 0)
							continue;
						tid = r.data;
					}
					tag = new UgiTag(epc, now);
					tag.setUserBytes(user);
					tag.setTidBytes(tid);
					tags.put(epc, tag);
					tag.getTagReadState().addRead(now, rssi, rssi);
					sound(true);
					if (delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener)
						((UgiInventoryDelegate.InventoryTagFoundListener)delegate).inventoryTagFound(tag, perRead);
					if (stopped)
						return;
					if (configuration.isSingleFind()) {
						// found: either keep the inventory for tag access, or stop
						if (configuration.singleFindContinueInventory)
							singleFindDone = true;
						else
							end(STOP_CODE_NORMAL);
						return;
					}
				} else {
					tag.getTagReadState().addRead(now, rssi, rssi);
					sound(false);
					if (configuration.reportSubsequentFinds && delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener)
						((UgiInventoryDelegate.InventoryTagSubsequentFindsListener)delegate).inventoryTagSubsequentFinds(tag, tag.getTagReadState().getTotalReads(), perRead);
					if (stopped)
						return;
				}
			}
			if (now.getTime() - lastHistoryInterval >= HISTORY_INTERVAL_MS) {
				lastHistoryInterval = now.getTime();
				if (delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener)
					((UgiInventoryDelegate.InventoryHistoryIntervalListener)delegate).inventoryHistoryInterval();
				if (stopped)
					return;
			}
		}
		scheduleRound(periodMs);
	}

	// A beep for a new tag, a click for every read in Geiger counter mode
	private void sound(boolean newTag) {
		if (configuration.soundType == UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER)
			ugi.beep(configuration.volume, 5);
		else if (newTag && configuration.soundType == UgiRfidConfiguration.SoundTypes.FIRST_FIND)
			ugi.beep(configuration.volume, 50);
	}

	// The channel (kHz) of this round: the reader hops over the channels of its region
	private int frequency() {
		if (configuration.isHf())
			return 13560;
		String region = ugi.getUnlocalizedRegionName();
		if (region != null && region.startsWith("ETSI"))
			return 865700 + 600 * (roundNumber % 4);
		if ("FCC_IC".equals(region))
			return 902750 + 500 * (roundNumber % 50);
		return 916800;
	}

	//
	// Tag access
	//

	public void readTag(final UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, int accessPassword, final TagReadCompletion completion) {
		final ReaderDevice.Result r = (stopped || !ugi.isConnected()) ? null :
				device.read(epc.toString(), configuration.isHf(), memoryBank, offset, minNumBytes, maxNumBytes, accessPassword);
		final TagAccessReturnValues result = toReturnValue(r);
		Util.runOnMainThread(new Runnable() {
			@Override public void run() {
				completion.exec(tagFor(epc, null), (result == TagAccessReturnValues.OK) ? r.data : null, result);
			}
		});
	}

	// previousData (nullable) is what the memory held before: only the words that differ are written
	public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, byte[] data, byte[] previousData, int accessPassword, TagAccessCompletion completion) {
		int first = 0;
		int end = data.length;
		if (previousData != null && previousData.length == data.length) {
			while (first < end && data[first] == previousData[first])
				first++;
			while (end > first && data[end - 1] == previousData[end - 1])
				end--;
			first &= ~1;
			end = Math.min(data.length, (end + 1) & ~1);
		}
		if (first >= end) {
			finish(epc, new ReaderDevice.Result(ReaderDevice.OK, null, epc.toString()), completion);
			return;
		}
		final byte[] changed = Arrays.copyOfRange(data, first, end);
		finish(epc, !canChange() ? null : device.write(epc.toString(), configuration.isHf(), memoryBank, offset + first, changed, accessPassword), completion);
	}

	// Writes a new EPC; the completion's tag carries the new EPC
	public void programTag(UgiEpc oldEpc, UgiEpc newEpc, int accessPassword, TagAccessCompletion completion) {
		finish(oldEpc, !canChange() ? null : device.program(oldEpc.toString(), configuration.isHf(), newEpc.toBytes(), accessPassword), completion);
	}

	public void killTag(UgiEpc epc, int killPassword, TagAccessCompletion completion) {
		finish(epc, !canChange() ? null : device.kill(epc.toString(), configuration.isHf(), killPassword), completion);
	}

	// maskAndAction is the Gen2 lock payload: mask bits 18/16/14/12/10 and action bits 8/6/4/2/0
	// for the kill password, access password, EPC, TID and User
	public void lockUnlockTag(UgiEpc epc, int maskAndAction, int accessPassword, TagAccessCompletion completion) {
		finish(epc, !canChange() ? null : device.lock(epc.toString(), configuration.isHf(), maskAndAction, accessPassword), completion);
	}

	// The access password is bytes 4-7 of the Reserved bank
	public void setTagAccessPassword(UgiEpc epc, int currentAccessPassword, int newAccessPassword, TagAccessCompletion completion) {
		finish(epc, !canChange() ? null : device.write(epc.toString(), configuration.isHf(), UgiRfidConfiguration.MemoryBank.Reserved, 4, intToBytes(newAccessPassword), currentAccessPassword), completion);
	}

	// The kill password is bytes 0-3 of the Reserved bank
	public void setTagKillPassword(UgiEpc epc, int accessPassword, int newKillPassword, TagAccessCompletion completion) {
		finish(epc, !canChange() ? null : device.write(epc.toString(), configuration.isHf(), UgiRfidConfiguration.MemoryBank.Reserved, 0, intToBytes(newKillPassword), accessPassword), completion);
	}

	// Tag changes need a running inventory, a connected reader and, if the reader has a
	// password, an authenticated connection
	private boolean canChange() {
		return !stopped && ugi.isConnected() && !ugi.isGrokkerAuthenticationRequired();
	}

	private void finish(final UgiEpc epc, final ReaderDevice.Result r, final TagAccessCompletion completion) {
		final TagAccessReturnValues result = (r == null && !stopped && ugi.isConnected()) ? TagAccessReturnValues.REQUIRES_AUTHENTICATION : toReturnValue(r);
		Util.runOnMainThread(new Runnable() {
			@Override public void run() {
				completion.exec(tagFor(epc, r != null ? r.epc : null), result);
			}
		});
	}

	private TagAccessReturnValues toReturnValue(ReaderDevice.Result r) {
		if (stopped)
			return TagAccessReturnValues.INVENTORY_STOPPED;
		if (r == null)
			return TagAccessReturnValues.TAG_NOT_FOUND;
		switch (r.code) {
			case ReaderDevice.OK: return TagAccessReturnValues.OK;
			case ReaderDevice.TAG_NOT_FOUND: return TagAccessReturnValues.TAG_NOT_FOUND;
			case ReaderDevice.WRONG_PASSWORD: return TagAccessReturnValues.WRONG_PASSWORD;
			case ReaderDevice.PASSWORD_REQUIRED: return TagAccessReturnValues.PASSWORD_REQUIRED;
			case ReaderDevice.MEMORY_OVERRUN: return TagAccessReturnValues.MEMORY_OVERRUN;
			default: return TagAccessReturnValues.GENERAL_ERROR;
		}
	}

	// The found tag with this EPC (a new object if the inventory has not found it). When the
	// access changed the EPC, a tag with the new EPC that keeps the old one's data.
	private UgiTag tagFor(UgiEpc epc, String epcAfter) {
		UgiTag tag = tags.get(epc);
		if (tag == null)
			tag = new UgiTag(epc, new Date());
		if (epcAfter != null && !epc.equals(new UgiEpc(epcAfter))) {
			UgiEpc newEpc = new UgiEpc(epcAfter);
			UgiTag renamed = new UgiTag(newEpc, tag.getFirstRead());
			renamed.setUserBytes(tag.getUserBytes());
			renamed.setTidBytes(tag.getTidBytes());
			tags.put(newEpc, renamed);
			return renamed;
		}
		return tag;
	}

	private static byte[] intToBytes(int i) {
		return new byte[] { (byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i };
	}
}
