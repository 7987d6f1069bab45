package com.nordalio.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Firmware file checks. A firmware file starts with a header line
 *   UGIFW <model> <major>.<minor>.<build> <MM-dd-yyyy>
 * where model is the reader model it is for ("PD20", "PD67") or "HF" for HF firmware.
 */
class Jni {

	/**
	 * Reads the headers of a UHF and (nullable) HF firmware file, named as Ugi.firmwareFile
	 * resolves them. Returns [0] the Ugi.CompatibilityValues.TABLE index, [1] UHF model,
	 * [2..4] UHF major, minor, build, [5] UHF date, [6] HF model, [7..9] HF major, minor, build,
	 * [10] HF date. The files are INVALID when a header is missing, COMPATIBLE when the UHF file is
	 * for the connected reader's model, INCOMPATIBLE otherwise.
	 */
	static Object[] FirmwareCheckCompatibility(String uhfFilename, String hfFilename) {
		Object[] result = { Ugi.CompatibilityValues.INVALID.ordinal(), null, 0, 0, 0, null, null, 0, 0, 0, null };
		String[] uhf = readHeader(uhfFilename);
		String[] hf = (hfFilename != null) ? readHeader(hfFilename) : null;
		if (uhf == null || (hfFilename != null && (hf == null || !hf[0].equals("HF"))))
			return result;
		copyHeader(uhf, result, 1);
		if (hf != null)
			copyHeader(hf, result, 6);
		String model = Ugi.getSingleton().getReaderModel();
		result[0] = (uhf[0].equals(model) ? Ugi.CompatibilityValues.COMPATIBLE : Ugi.CompatibilityValues.INCOMPATIBLE).ordinal();
		return result;
	}

	// model, major, minor, build and date of a header, or null
	private static String[] readHeader(String name) {
		File file = Ugi.getSingleton().firmwareFile(name);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = r.readLine();
			String[] parts = (line != null) ? line.trim().split(" +") : new String[0];
			if (parts.length != 4 || !parts[0].equals("UGIFW") || !parts[2].matches("\\d+\\.\\d+\\.\\d+"))
				return null;
			String[] version = parts[2].split("\\.");
			return new String[] { parts[1], version[0], version[1], version[2], parts[3] };
		} catch (IOException e) {
			return null;
		}
	}

	private static void copyHeader(String[] header, Object[] result, int index) {
		result[index] = header[0];
		result[index + 1] = Integer.parseInt(header[1]);
		result[index + 2] = Integer.parseInt(header[2]);
		result[index + 3] = Integer.parseInt(header[3]);
		result[index + 4] = header[4];
	}
}
