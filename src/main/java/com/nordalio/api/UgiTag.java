package com.nordalio.api;

import java.util.Date;

/**
 * A tag found by an inventory. The inventory keeps one UgiTag per EPC, so repeat finds of a tag
 * hand over the same object.
 */
public class UgiTag {

	private final UgiEpc epc;
	private final Date firstRead;
	private final UgiTagReadState tagReadState = new UgiTagReadState();
	private byte[] userBytes;
	private byte[] tidBytes;

	UgiTag(UgiEpc epc, Date firstRead) {
		this.epc = epc;
		this.firstRead = firstRead;
	}

	public UgiEpc getEpc() { return epc; }
	// Time the tag was first read in this inventory
	public Date getFirstRead() { return firstRead; }
	// User and TID memory read with the inventory (or set afterwards), null if not read
	public byte[] getUserBytes() { return userBytes; }
	public void setUserBytes(byte[] userBytes) { this.userBytes = userBytes; }
	public byte[] getTidBytes() { return tidBytes; }
	public void setTidBytes(byte[] tidBytes) { this.tidBytes = tidBytes; }
	public UgiTagReadState getTagReadState() { return tagReadState; }
}
