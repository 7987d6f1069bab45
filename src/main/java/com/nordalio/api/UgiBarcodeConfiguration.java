package com.nordalio.api;

/**
 * Configuration of a barcode scan.
 */
public class UgiBarcodeConfiguration {

	// Volume of the beep when a barcode is read, 0 (silent) to 1
	public double volume = 1.0;

	// Returns a new default configuration that the caller may change
	public static UgiBarcodeConfiguration getDefaultConfiguration() {
		return new UgiBarcodeConfiguration();
	}
}
