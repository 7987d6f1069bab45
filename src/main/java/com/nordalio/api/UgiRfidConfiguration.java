package com.nordalio.api;

/**
 * Configuration of an RFID inventory. Get a preset with forInventoryType and change its fields
 * before passing it to Ugi.startInventory.
 */
public class UgiRfidConfiguration {

	// Kinds of inventory, each with its own preset
	public enum InventoryTypes {
		SINGLE_FIND,		// find one tag, then stop (or pause, see singleFindContinueInventory)
		INVENTORY_DISTANCE,	// find all tags in range
		LOCATE_DISTANCE,	// find all tags in range and report every read, for locating a tag
		HF_SINGLE_FIND,		// SINGLE_FIND on the HF reader
		HF_INVENTORY		// INVENTORY_DISTANCE on the HF reader
	}

	// Sound made while tags are found
	public enum SoundTypes {
		NONE,				// silent
		FIRST_FIND,			// a beep for each new tag
		GEIGER_COUNTER		// a click for every read
	}

	// Gen2 memory banks
	public enum MemoryBank {
		Reserved,	// kill password (bytes 0-3) and access password (bytes 4-7)
		Epc,		// CRC (bytes 0-1), PC (bytes 2-3) and the EPC (from byte 4)
		Tid,		// tag identification, usually read-only
		User		// user memory
	}

	// How a single find raises the power while looking for a tag
	public enum SingleFindRampPowerModes {
		Normal,
		Fast
	}

	// Lowest power level (dBm) any configuration may use
	private static final double MIN_ALLOWABLE_POWER_LEVEL = 10.0;
	// Power level (dBm) of the distance presets
	private static final double MAX_POWER_LEVEL = 30.0;

	// The type this configuration was made for
	final InventoryTypes inventoryType;

	// Sound volume, 0 (silent) to 1
	public double volume = 1.0;
	// Power levels in dBm: the inventory starts at initialPowerLevel and stays between the minimum
	// and the maximum
	public double minPowerLevel = MAX_POWER_LEVEL;
	public double maxPowerLevel = MAX_POWER_LEVEL;
	public double initialPowerLevel = MAX_POWER_LEVEL;
	// User and TID memory read together with the EPC, from byte 0 (0 = none). A tag that can't
	// give the minimum is not reported.
	public int minUserBytes = 0;
	public int maxUserBytes = 0;
	public int minTidBytes = 0;
	public int maxTidBytes = 0;
	// Limit on inventory rounds per second, 0 = no limit
	public int maxRoundsPerSecond = 0;
	// Fill in the RSSI values of reads
	public boolean reportRssi = false;
	// Hand DetailedPerReadData to the delegate
	public boolean detailedPerReadData = false;
	// Report repeat finds of a tag (InventoryTagSubsequentFindsListener)
	public boolean reportSubsequentFinds = false;
	public SoundTypes soundType = SoundTypes.FIRST_FIND;
	// After a single find, keep the inventory active (without new rounds) so tag access can follow
	public boolean singleFindContinueInventory = false;
	public SingleFindRampPowerModes singleFindRampPowerMode = SingleFindRampPowerModes.Normal;

	private UgiRfidConfiguration(InventoryTypes inventoryType) {
		this.inventoryType = inventoryType;
	}

	// Returns a new configuration with the preset for the given type
	public static UgiRfidConfiguration forInventoryType(InventoryTypes inventoryType) {
		UgiRfidConfiguration config = new UgiRfidConfiguration(inventoryType);
		switch (inventoryType) {
			case SINGLE_FIND:
				// start low and ramp up, so the nearest tag is found first
				config.minPowerLevel = 15.0;
				config.initialPowerLevel = 15.0;
				break;
			case LOCATE_DISTANCE:
				config.reportSubsequentFinds = true;
				config.soundType = SoundTypes.GEIGER_COUNTER;
				break;
			default:
				break;
		}
		return config;
	}

	// Lowest power level (dBm) allowed
	public static double getMinAllowablePowerLevel() { return MIN_ALLOWABLE_POWER_LEVEL; }

	// Whether the inventory stops looking after the first tag
	boolean isSingleFind() {
		return inventoryType == InventoryTypes.SINGLE_FIND || inventoryType == InventoryTypes.HF_SINGLE_FIND;
	}

	// Whether the inventory runs on the HF reader
	boolean isHf() {
		return inventoryType == InventoryTypes.HF_SINGLE_FIND || inventoryType == InventoryTypes.HF_INVENTORY;
	}
}
