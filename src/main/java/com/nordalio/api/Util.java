/*
 * Collects static helpers used across the package: hex and UTF-8 conversion of byte arrays, and
 * running Runnables on a background thread or on the Handler thread with exceptions logged instead
 * of thrown. It also makes HTTP requests whose results arrive by callback, and offers file,
 * stream, JSON (through Gson) and zip helpers. The HTTP helpers share one path: a public entry
 * point starts a background thread that calls loadUrlToByteArrayOrFile. That method fills
 * one-element arrays and a map with the status, message and headers, and the completion callback
 * is then posted through runOnMainThread. That posting uses the static mainThreadHandler, so init
 * must run before any callback or main-thread helper is used.
 */
package com.nordalio.api;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*** Public Methods ***/

/**
 * Util
 * A class with helpful functions. Mostly for internal use in Ugi.
 */
public class Util {

	/**
	 * Creates the Handler from the calling thread's Looper, so every runOnMainThread call posts to
	 * whichever thread called this; until then the field is null and those helpers throw
	 * NullPointerException.
	 */
	static void init() {
		mainThreadHandler = new Handler();
	}

	/**
	 * Null-safe equality: two nulls count as equal, one null and one non-null do not, and
	 * otherwise String.equals decides.
	 */
	public static boolean stringsEqual(String a, String b) {
		if (a != null) {
			return a.equals(b);
		} else {
			return b == null;
		}
	}

	/**
	 * A byte array clone copies every element, so the caller can change the copy without touching
	 * the input; null stays null.
	 */
	public static byte[] copyByteArray(byte[] a) { return a != null ? a.clone() : null; }

	/**
	 * Each byte becomes exactly two uppercase hex characters, high nibble first, so the builder is
	 * sized to twice the input; null input gives null.
	 */
	public static String byteArrayToHexString(byte[] a) {
		if (a == null) { return null; }
		StringBuilder result = new StringBuilder(a.length * 2);
		for (byte b : a) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble: 0xA0
			// is -96, shifts to 0xFFFFFFFA and masks to 0xA, giving "A0".
			result.append(NibbleToChar((b >> 4) & 0xf));
			result.append(NibbleToChar(b & 0xf));
		}
		return result.toString();
	}

	/**
	 * The catch only covers the checked exception of the charset-name overload; it logs and
	 * returns null.
	 */
	public static String byteArrayToUTF8String(byte[] a) {
		if (a == null) { return null; }
		try {
			return new String(a, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Ugi.log("byteArrayToUTF8String", e);
			return null;
		}
	}

	/**
	 * Parses pairs of hex digits in either case, high nibble first, so "1fA0" gives {0x1F,
	 * (byte)0xA0}; any non-hex character makes the whole result null rather than a partial array.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] byteArray = new byte[s.length()/2];
		for (int i=0; i<byteArray.length; i++) {
			int nibble1 = CharToNibble(s.charAt(i*2));
			if (nibble1 == -1) { return null; }
			int nibble2 = CharToNibble(s.charAt(i*2+1));
			if (nibble2 == -1) { return null; }
			byteArray[i] = (byte)((nibble1 << 4) | nibble2);
		}
		return byteArray;
	}

	/**
	 * Accumulates digits left to right, shifting four bits per digit, and stops at the first
	 * non-hex character: "1A" gives 26, "1Ag" also gives 26, and "" or "zz" gives 0.
	 */
	public static int hexStringToInt(String s) {
		int result = 0;

		for (int i=0; i<s.length(); i++) {
			int n = CharToNibble(s.charAt(i));
			if (n == -1) { break; }
			result = (result << 4) | n;
		}

		return result;
	}

	/**
	 * Null-safe inverse of byteArrayToUTF8String: null in gives null out, and the catch logs the
	 * input and returns null.
	 */
	public static byte[] utf8StringToBytes(String s) {
		try {
			return (s != null) ? s.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			Ugi.log("utf8StringToBytes: " + s, e);
			return null;
		}
	}

	// This convenience function runs things on a background thread, and (importantly)
	// traps uncaught exceptions.
	public static void runInBackground(final Runnable runnable) {
		// Starts a fresh thread for each call, and the method returns nothing, so callers have no
		// handle to join or cancel it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Catching Throwable, not just Exception, keeps errors thrown by the runnable from
				// reaching the thread's uncaught-exception handler; they are logged and the thread
				// ends.
				try {
					runnable.run();
				} catch (Throwable e) {
					Ugi.log("Uncaught exception in runInBackground", e);
				}
			}
		}).start();
	}

	// This convenience function runs things on the main thread, and (importantly)
	// traps uncaught exceptions.
	public static void runOnMainThread(final Runnable runnable) {
		// Always posts instead of running directly, so the runnable runs later on the Handler
		// thread even when the caller is already on that thread.
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					Ugi.log("Uncaught exception in runOnMainThread", e);
				}
			}
		});
	}

	// This convenience function runs things on the main thread, and (importantly)
	// traps uncaught exceptions.
	public static void runOnMainThreadDelayed(long delayMs, final Runnable runnable) {
		// Same wrapper as runOnMainThread, but the Handler waits delayMs milliseconds before
		// running it.
		mainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					Ugi.log("Uncaught exception in runOnMainThread", e);
				}
			}
		}, delayMs);
	}

	// This convenience function loads from a url to a file. A method should be provided
	// (e.g. "GET") and optionally request data may be provided. If request data is provided
	// then a request header content type should also be provided, a timeout should
	// be provided. All other fields are output.
	public static void loadUrlToFile(final String urlStr, final File file,
									 final String methodStr, final byte[] requestData,
									 final String requestContentType,
									 final double timeoutSec, final boolean logVerbose,
									 final LoadUrlToFileCompletion callback) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// One-element arrays and the map act as output parameters that
				// loadUrlToByteArrayOrFile fills on this thread; the final references let the
				// inner runnable read them later.
				final int[] responseCode = new int[1];
				final String[] responseMessage = new String[1];
				final Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
				// Code for timing.
				long startTime = System.currentTimeMillis();
				// The returned object is not used: a 200 status reaches the callback only if
				// streamToFile finished, because an IOException during the write resets the code
				// to 0.
				loadUrlToByteArrayOrFile(urlStr, methodStr, requestData, requestContentType,
						timeoutSec, logVerbose, responseCode, responseMessage, responseHeaders, file);
				long endTime = System.currentTimeMillis();
				// Wall-clock milliseconds from before the request to after the file write, e.g.
				// 2500 for a download taking two and a half seconds.
				final int downloadTimeMs = (int) (endTime - startTime);
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the Handler thread after the background work ends; on failure
						// responseCode is 0 and responseMessage holds the exception text.
						callback.exec(responseCode[0], responseMessage[0], downloadTimeMs, responseHeaders);
					}
				});
			}
		});
	}

	// This convenience function loads from a url to a byte array. A method should be provided
	// (e.g. "GET") and optionally request data may be provided. If request data is provided
	// then a request header content type should also be provided, a timeout should
	// be provided. All other fields are output.
	public static void loadUrlToByteArray(final String urlStr,
										  final String methodStr, final byte[] requestData,
										  final String requestContentType,
										  final double timeoutSec,
										  final LoadUrlToByteArrayCompletion callback) {
		// Request logging follows the server's debug level: OneLine and above log method, URL and
		// body size, and Verbose also logs the body decoded with the platform default charset.
		if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
			Ugi.log("LOAD URL: " + methodStr + ": " + urlStr +
					(requestData != null ? ": " + requestData.length + " bytes passed" : ""));
			if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Verbose)) {
				if (requestData != null) {
					Ugi.log("    " + new String(requestData));
				}
			}
		}
		// The wrapper callback logs the outcome at the configured level, then always forwards the
		// unchanged result, so logging never changes what the caller receives.
		loadUrlToByteArrayLow(urlStr, methodStr, requestData, requestContentType,
				timeoutSec, UgiServer.getSingleton().useVerboseDebug(),
				new LoadUrlToByteArrayCompletion() {
					@Override
					public void exec(byte[] resultData, int responseCode, String responseMessage,
									 Map<String, List<String>> responseHeaders) {
						// Any code but 200, including 0 from a connection failure, is logged as an
						// error; resultData then holds the error body, possibly empty, or null
						// after an exception.
						if (responseCode != HttpURLConnection.HTTP_OK) {
							if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Error)) {
								Ugi.log("   ERROR: " + responseCode + ": " + responseMessage);
							}
						} else {
							// Data level logs the whole body as text; otherwise OneLine logs only
							// the byte count, and an empty body logs nothing at that level.
							if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Data)) {
								if (resultData != null && resultData.length > 0) {
									Ugi.log("   RETURN: " + resultData.length + " bytes: " + new String(resultData));
								} else {
									Ugi.log("   RETURN: no data");
								}
							} else if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
								if (resultData != null && resultData.length > 0) {
									Ugi.log("   RETURN: " + resultData.length + " bytes");
								}
							}
						}
						callback.exec(resultData, responseCode, responseMessage,
								responseHeaders);
					}
				});
	}

	// This convenience function loads from a url to a byte array. A method should be provided
	// (e.g. "GET") and optionally request data may be provided. If request data is provided
	// then a request header content type should also be provided, a timeout should
	// be provided. All other fields are output.
	static void loadUrlToByteArrayLow(final String urlStr,
									  final String methodStr, final byte[] requestData,
									  final String requestContentType,
									  final double timeoutSec, final boolean logVerbose,
									  final LoadUrlToByteArrayCompletion callback) {
		// Does no level-based logging of its own; logVerbose only turns on the request and header
		// logs inside loadUrlToByteArrayOrFile.
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final int[] responseCode = new int[1];
				final String[] responseMessage = new String[1];
				final Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
				// Passing a null file selects the in-memory branch, so the returned Object is a
				// byte[] or null and the cast holds.
				final byte[] downloadedData = (byte[])loadUrlToByteArrayOrFile(urlStr, methodStr, requestData, requestContentType,
						timeoutSec, logVerbose, responseCode, responseMessage, responseHeaders, null);
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						callback.exec(downloadedData, responseCode[0], responseMessage[0], responseHeaders);
					}
				});
			}
		});
	}

	// Returns downloaded data. If a file is passed in, then data should not be returned, and the
	// contents should be output to the file. This function should not be invoked on the main thread.
	private static Object loadUrlToByteArrayOrFile(final String urlStr,
														  final String methodStr, final byte[] requestData,
														  final String requestContentType,
														  final double timeoutSec, final boolean logVerbose,
														  int[] responseCodeOutput, String[] responseMessageOutput,
														  Map<String, List<String>> responseHeadersOutput,
														  File optionalOutputFile) {
		// One timeout serves both connect and read, converted from seconds: 2.5 gives 2500 ms, and
		// fractions of a millisecond are truncated.
		final int TIMEOUT_MS = (int)(timeoutSec * 1000);
		URL urlObj;

		HttpURLConnection conn = null;
		try {
			urlObj = new URL(urlStr);
			conn = (HttpURLConnection) urlObj.openConnection();
			conn.setRequestMethod(methodStr);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// setDoOutput must precede getOutputStream; the content type is sent only when there
			// is a body and it is non-null.
			if (requestData != null) {
				if (requestContentType != null) {
					conn.setRequestProperty("Content-Type", requestContentType);
				}
				conn.setDoOutput(true);
				conn.getOutputStream().write(requestData);
			}
			if (logVerbose) {
				Ugi.log("REQUEST: " + methodStr + ": " + urlStr +
						(requestData != null ? ", " + requestData.length + " bytes" : ""));
			}
			conn.connect(); // Causes args to be written.
			if (logVerbose) {
				if (conn.getHeaderFields() == null) {
					Ugi.log("   (No response header fields)");
				} else {
					for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
						Ugi.log("   RESPONSE HEADER: " + header.getKey() + " = " + header.getValue());
					}
				}
			}
			// getResponseCode blocks until the status line arrives, and headers are copied before
			// any body is read, so they remain even if a later read fails and the catch overwrites
			// code and message.
			responseCodeOutput[0] = conn.getResponseCode(); // Causes data to start to be read.
			responseMessageOutput[0] = conn.getResponseMessage();
			if (conn.getHeaderFields() != null) {
				for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
					responseHeadersOutput.put(header.getKey(), header.getValue());
				}
			}
			// File mode writes the body only on 200 and returns the file; any other status returns
			// null without reading the error body.
			if (optionalOutputFile != null) {
				if (logVerbose) {
					Ugi.log("RESPONSE CODE: " + responseCodeOutput[0]);
				}
				if (responseCodeOutput[0] == HttpURLConnection.HTTP_OK) {
					// Successfully load the data.
					streamToFile(conn.getInputStream(), optionalOutputFile);
					return optionalOutputFile;
				} else {
					return null;
				}
			} else {
				// Memory mode reads the error stream for non-200 statuses so callers also get
				// error bodies; getInputStream throws for error statuses.
				InputStream responseStream = responseCodeOutput[0] == HttpURLConnection.HTTP_OK ?
						conn.getInputStream() : conn.getErrorStream();
				ByteArrayOutputStream resultDataStream = new ByteArrayOutputStream();
				// The error stream is null when the server sent no body.
				if (responseStream != null) {
					copyStreamToStream(responseStream, resultDataStream);
				}
				// An empty array means a response with no body; null comes only from the catch.
				byte[] resultData = resultDataStream.toByteArray();
				if (logVerbose) {
					Ugi.log("RESPONSE CODE: " + responseCodeOutput[0] + ", data: " + resultData.length + " bytes");
				}
				return resultData;
			}
		} catch (IOException e) {
			// Status 0 marks a failure with no HTTP status, such as a timeout; the message falls
			// back from localized message to message to class name, so it is never null.
			responseCodeOutput[0] = 0; // No status.
			responseMessageOutput[0] = (e.getLocalizedMessage() != null) ?
					e.getLocalizedMessage() :
					(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			Ugi.log("Can't load URL: " + urlStr + ": " + responseMessageOutput[0]);
			return null;
		} finally {
			// Runs on every path, including after the body has been copied, releasing the
			// connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns the number of bytes copied; both streams are closed even if opening the second
	 * fails, while IOException from opening or copying still reaches the caller.
	 */
	public static int copyFileToFile(File srcLoc, File destLoc) throws IOException {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(srcLoc);
			fos = new FileOutputStream(destLoc);
			return copyStreamToStream(fis, fos);
		} finally {
			silentClose(fis);
			silentClose(fos);
		}
	}

	/**
	 * Encodes the string as UTF-8 and replaces the file's contents.
	 */
	public static void stringToFile(File loc, String data) throws IOException {
		byteArrayToFile(loc, data.getBytes("UTF-8"));
	}

	/**
	 * Truncates and replaces the file contents; close failures in finally are only logged.
	 */
	public static void byteArrayToFile(File loc, byte[] data) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loc);
			fos.write(data);
		} finally {
			silentClose(fos);
		}
	}

	/**
	 * The append flag keeps existing contents and adds data at the end, creating the file if it is
	 * absent.
	 */
	public static void byteArrayAppendToFile(File loc, byte[] data) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loc, true);
			fos.write(data);
		} finally {
			silentClose(fos);
		}
	}

	/**
	 * Overwrites loc with the rest of is; only the file stream is closed here, and is stays open
	 * for the caller.
	 */
	public static void streamToFile(InputStream is, File loc) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loc);
			Util.copyStreamToStream(is, fos);
		} finally {
			silentClose(fos);
		}
	}

	public static byte[] byteArrayFromFile(File loc) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(loc);
			return Util.byteArrayFromStream(fis);
		} finally {
			silentClose(fis);
		}
	}

	/**
	 * Any read failure, including a missing file, becomes null instead of an exception.
	 */
	public static String stringFromFile(File loc) {
		try {
			return byteArrayToUTF8String(Util.byteArrayFromFile(loc));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Children are deleted first because File.delete does not remove a non-empty directory.
	 */
	public static void recursiveDelete(File loc) {
		if (loc.isDirectory()) {
			deleteAllFilesInDir(loc);
		}
		loc.delete();
	}

	/**
	 * Empties the directory but keeps it; listFiles returns null when loc is not a listable
	 * directory, which counts as nothing to delete.
	 */
	public static void deleteAllFilesInDir(File loc) {
		// Recursive so subdirs will be done.
		File[] fileList = loc.listFiles();
		if (fileList != null) {
			for (File child : fileList) {
				recursiveDelete(child);
			}
		}
	}

	public static void logFiles(File loc, boolean recursiveLog) {
		if (loc.exists()) {
			Ugi.log("------ Dump files at " + loc.getAbsolutePath());
			logFiles2(loc, 2, recursiveLog);
		} else {
			Ugi.log("------ Dump files at " + loc.getAbsolutePath() + " ---- DOES NOT EXIST");
		}
	}

	private static void logFiles2(File loc, int indent, boolean recursiveLog) {
		// The format is built at run time: indent 2 yields "%2c%c   %6d   %s", printing a space
		// padded to width 2, d for directories, the length six wide, then the name; each level
		// adds four columns.
		Ugi.log(String.format("%" + indent + "c%c   %6d   %s", ' ', loc.isDirectory() ? 'd' : ' ', loc.length(), loc.getName()));
		// Recursive so subdirs will be done.
		if (recursiveLog && loc.isDirectory()) {
			File[] fileList = loc.listFiles();
			if (fileList != null) {
				for (File child : fileList) {
					logFiles2(child, indent + 4, true);
				}
			}
		}
	}

	/**
	 * Pretty printing adds newlines and indentation; any serialization failure is logged and
	 * yields an empty string, not null.
	 */
	public static String jsonObjectToString(Object obj, boolean prettyPrinting) {
		try {
			Gson gson = prettyPrinting ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
			return gson.toJson(obj);
		} catch (Exception e) {
			Ugi.log("Util.jsonObjectToString: " + obj, e);
			return "";
		}
	}

	public static void jsonObjectToFile(Object obj, File loc) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loc);
			Gson gson = new Gson();
			Writer writer = new OutputStreamWriter(fos);
			gson.toJson(obj, writer);
			// Closing the writer flushes its buffered characters into the file before finally
			// closes the file stream again.
			writer.close();
		} catch (IOException e) {
			Ugi.log("While saving " + loc.getAbsolutePath());
		} finally {
			silentClose(fos);
		}
	}

	/**
	 * Returns null when the file can't be opened, or when jsonObjectFromStream can't parse it.
	 */
	public static <T> T jsonObjectFromFile(File loc, Class<T> classOfT) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(loc);
			return jsonObjectFromStream(fis, classOfT);
		} catch (IOException e) {
			Ugi.log("While loading " + loc.getAbsolutePath());
		} finally {
			silentClose(fis);
		}
		return null;
	}

	public static <T> T jsonObjectFromByteArray(byte[] ba, Class<T> classOfT) {
		return jsonObjectFromStream(new ByteArrayInputStream(ba), classOfT);
	}

	/**
	 * Only JSON syntax errors are caught and turned into null; other exceptions from Gson reach
	 * the caller.
	 */
	public static <T> T jsonObjectFromStream(InputStream fis, Class<T> classOfT) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(new InputStreamReader(fis), classOfT);
		} catch (JsonSyntaxException e) {
			Ugi.log("While parsing", e);
			return null;
		}
	}

	/**
	 * Extracts every entry under outputDir and reports success as a boolean; any exception,
	 * including a rejected entry, is logged and gives false, and files extracted before it stay in
	 * place.
	 */
	public static boolean unzipFile(File archiveLoc, File outputDir) {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new FileInputStream(archiveLoc);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze = zis.getNextEntry();
			// The trailing separator makes the prefix check match only paths inside the directory:
			// with /out, an entry resolving to /out2/x doesn't start with "/out/" and is rejected.
			String outputDirPath = outputDir.getCanonicalPath() + File.separator;

			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(outputDir, fileName);
				// Refuse entries that would be written outside the output directory.
				if (!newFile.getCanonicalPath().startsWith(outputDirPath)) {
					throw new IOException("Zip entry outside output directory: " + fileName);
				}

				if (ze.isDirectory()) {
					newFile.mkdir();
				} else {
					fos = new FileOutputStream(newFile);
					// ZipInputStream reports end of stream at the end of the current entry, so
					// each file receives only its own bytes.
					copyStreamToStream(zis, fos);
					fos.close();
				}

				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
			return true;

		} catch (Exception e) {
			Ugi.log("unzipping file", e);
			return false;
		} finally {
			silentClose(fis);
			silentClose(fos);
		}
	}

	/**
	 * Copies in 4 KB chunks until read returns -1 and returns the byte total; neither stream is
	 * closed.
	 */
	public static int copyStreamToStream(InputStream is, OutputStream os) throws IOException {
		int len;
		int count = 0;
		byte[] data = new byte[4*1024];
		while ((len = is.read(data)) > 0) {
			count += len;
			os.write(data, 0, len);
		}
		return count;
	}

	/**
	 * Reads is to its end into memory; is is left open.
	 */
	public static byte[] byteArrayFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copyStreamToStream(is, os);
		return os.toByteArray();
	}

	public static String stringFromStream(InputStream is) throws IOException {
		byte[] data = byteArrayFromStream(is);
		// Decodes with the platform default charset, unlike the explicit UTF-8 helpers above.
		return new String(data);
	}

	/**
	 * Reads one byte at a time up to a newline or end of stream; the newline is consumed but not
	 * returned, and each byte becomes one char, so "ab\n" gives "ab" and an empty stream gives "".
	 */
	public static String readLine(InputStream is) throws IOException {
		StringBuilder str = new StringBuilder();
		while (true) {
			int ch = is.read();
			if (ch == -1) { break; }
			char c = (char)ch;
			if (ch == '\n') { break; }
			str.append(c);
		}
		return str.toString();
	}

	/**
	 * Null-tolerant close whose failures are logged instead of thrown, so it can run in finally
	 * blocks without hiding the first exception; the other overloads do the same.
	 */
	public static void silentClose(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			Ugi.log("silentClose", e);
		}
	}

	public static void silentClose(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			Ugi.log("silentClose", e);
		}
	}

	public static void silentClose(Reader is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			Ugi.log("silentClose", e);
		}
	}

	public static void silentClose(Writer os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			Ugi.log("silentClose", e);
		}
	}

	/*** Private Methods ***/

	private static int CharToNibble(char c) {
		// Maps a hex digit in either case to 0-15, so 'c' and 'C' both give 12, and anything else
		// to -1, which callers test for.
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		} else {
			return -1;
		}
	}

	private static char NibbleToChar(int nibble) {
		// Expects 0-15: below 10 it adds '0', otherwise 'A'-10, so 11 gives 'B'.
		return (char) (nibble + (nibble < 10 ? '0' : 'A'-10));
	}

	/*** Inner Classes ***/

	// This callback is called on the main thread. The result code is 200 if successful.
	// In that case, resultData should hold the returned data. In the case of an error,
	// the HTTP error code is returned.
	public interface LoadUrlToByteArrayCompletion {
		void exec(byte[] resultData, int responseCode, String responseMessage, Map<String, List<String>> responseHeaders);
	}

	// See LoadUrlToByteArrayCompletion for info about the parameters.
	public interface LoadUrlToFileCompletion {
		/**
		 * downloadTimeMs is measured by loadUrlToFile around the whole request and file write.
		 */
		void exec(int responseCode, String responseMessage, int downloadTimeMs, Map<String, List<String>> responseHeaders);
	}

	/*** Private Variables ***/

	private static Handler mainThreadHandler;

}
