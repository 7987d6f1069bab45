package com.nordalio.api;

import java.util.Arrays;

/**
 * An EPC (the tag's identifier), immutable. Two UgiEpc objects with the same bytes are equal.
 */
public class UgiEpc {

	private final byte[] bytes;

	// From hex, e.g. "E2801160600002054D5C8C11"
	public UgiEpc(String hex) {
		byte[] b = Util.hexStringToByteArray(hex);
		bytes = (b != null) ? b : new byte[0];
	}

	// From raw bytes, which are copied
	public UgiEpc(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	// Returns a copy, so the caller may change it
	public byte[] toBytes() { return bytes.clone(); }

	// The hex string, which the String constructor turns back into an equal UgiEpc
	@Override public String toString() { return Util.byteArrayToHexString(bytes); }

	@Override public int hashCode() { return Arrays.hashCode(bytes); }

	@Override public boolean equals(Object o) {
		return (o instanceof UgiEpc) && Arrays.equals(bytes, ((UgiEpc)o).bytes);
	}
}
