package com.nordalio.api;

import java.util.Date;

/**
 * Read statistics of one tag during one inventory, kept up to date by the inventory.
 */
public class UgiTagReadState {

	private int totalReads;
	private Date mostRecentRead;
	private double mostRecentRssiI;
	private double mostRecentRssiQ;

	// Number of times the tag has been read so far
	public int getTotalReads() { return totalReads; }
	// Time of the latest read
	public Date getMostRecentRead() { return mostRecentRead; }
	// RSSI of the latest read, I and Q channels (dBm)
	public double getMostRecentRssiI() { return mostRecentRssiI; }
	public double getMostRecentRssiQ() { return mostRecentRssiQ; }

	// Called by the inventory for every read of the tag
	void addRead(Date when, double rssiI, double rssiQ) {
		totalReads++;
		mostRecentRead = when;
		mostRecentRssiI = rssiI;
		mostRecentRssiQ = rssiQ;
	}
}
