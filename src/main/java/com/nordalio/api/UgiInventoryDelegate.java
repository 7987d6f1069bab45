package com.nordalio.api;

/**
 * Marker for the object given to Ugi.startInventory. It implements whichever of the nested
 * listener interfaces it needs; the inventory calls those it finds (on the UI thread).
 */
public interface UgiInventoryDelegate {

	// The inventory stopped. 0 is a normal stop, 99 a pause because the reader disconnected (the
	// inventory stays active and resumes on reconnect), other codes are errors (see UgiInventory).
	interface InventoryDidStopListener {
		void inventoryDidStop(int stopCode);
	}

	// First find of a tag. detailedPerReadData is null unless the configuration asks for it.
	interface InventoryTagFoundListener {
		void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData);
	}

	// Asked once for each new EPC before it is reported. Returning true drops the tag.
	interface InventoryFilterListener {
		boolean inventoryFilter(UgiEpc epc);
	}

	// A repeat find (only with reportSubsequentFinds). tag is the object given to inventoryTagFound.
	interface InventoryTagSubsequentFindsListener {
		void inventoryTagSubsequentFinds(UgiTag tag, int numFindsInThisInventory, UgiInventory.DetailedPerReadData[] detailedPerReadData);
	}

	// Called every history interval (one second) while the inventory runs
	interface InventoryHistoryIntervalListener {
		void inventoryHistoryInterval();
	}
}
